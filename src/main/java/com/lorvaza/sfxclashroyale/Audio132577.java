/*
 * Runs a soundboard screen: it builds or loads a playlist of tracks from resource arrays, shows it
 * in a RecyclerView, and drives playback by sending action intents to a bound audio service. A
 * playlist-manager service loads, expands and saves the playlist in the background and reports
 * back through local broadcasts, which PlaylistManagerReceiver turns into a new playlist for the
 * adapter and the audio service. AudioServiceReceiver updates the seek bar, time label and list
 * from the service's broadcasts. Long-press menus set a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission steps, share a description, manage cached
 * downloads, or look up track info for a dialog. Binding and receivers are set up in onStart and
 * torn down in onStop, and track-info and menu state survive recreation through the saved-instance
 * bundle.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Audio132577 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True while the track-info dialog should be on screen: set just before
     * showDialog(TRACK_INFO_DIALOG_ID), cleared by the dialog's OK button and cancel listener,
     * saved in the bundle, and when restored it makes onCreate load the playlist with a maximum
     * age of zero.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState
     * while the dialog shows and reapplied by a posted scrollTo in onPrepareDialog, so a recreated
     * dialog reopens at the same place. Reset to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings below feed the info dialog; onPrepareDialog hides a section's
     * heading, divider and text when its string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way. Non-null tells onPrepareDialog for LOOK_UP_DIALOG_ID
     * which item to look up; it is saved as a parcelable so a recreated activity repeats the
     * lookup, and cleared when a result arrives, on cancel, on failure and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the lookup dialog's cancel listener and onDestroy cancel it, and
     * result handlers set it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL of the last live stream whose lookup reported error code -1 or -3; isNewHtml compares
     * against it so the same URL is not looked up again and gets an empty result instead.
     */
    volatile String lastBadHtml;

    private static boolean initialized = true;

    /**
     * Used only by isParentReachable to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Index passed to AppNames; -1 means not chosen yet, so onCreate fills in the default. Its
     * name is the fallback text when a share has no track description.
     */
    int appNameId = -1;
    /**
     * Sound type (menu group 1 ringtone, 2 notification, 3 alarm) and track index remembered while
     * the user passes through the write-settings screen or the storage permission prompt; -1 in
     * either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * File name the playlist manager service loads the playlist from and saves it to.
     */
    private static final String FILENAME = "Audio132577_playlist.json";
    /**
     * Key in this activity's own preferences holding the first fully visible list row, written by
     * saveScrollPosition and read by refreshAdapter.
     */
    private static final String LISTINDEX_KEY = "listIndex";

    /**
     * Overwritten in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Binder for the service running the player */
    @Nullable private AudioService audioService;
    /**
     * Set and cleared by cacheConnection; cacheService stays null until that connection comes up.
     */
    private boolean cacheBound;
    @Nullable private AudioCacheService cacheService;

    /** The broadcast receivers */
    @Nullable private AudioServiceReceiver audioServiceReceiver;
    @Nullable private SetRingtoneReceiver ringtoneReceiver;
    @Nullable private PlaylistManagerReceiver playlistManagerReceiver;

    /** The broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Current playlist */
    @Nullable private Playlist playlist;

    /** Playlist loader */
    @Nullable private PlaylistLoader playlistLoader;

    /**
     * Cancelled and dropped in onStop.
     */
    @Nullable private CacheSyncTask cacheSyncTask;

    /** Toast for notifications */
    private Toast toast = null;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int LOOK_UP_DIALOG_ID = 3;

    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Name of the shared-preferences file that stores the repeat mode under PREF_REPEAT_MODE.
     */
    private static final String SAVEFILE = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    protected RecyclerView recyclerView;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /* Is setting a sound as a ringtone allowed? */
    private boolean ringtoneAllowed = true;

    /* Is setting a sound as a notification allowed? */
    private boolean notificationAllowed = true;

    /* Is setting a sound as an alarm allowed? */
    private boolean alarmAllowed = true;

    /* Is sharing allowed? */
    private boolean shareAllowed = false;

    /* Show the "share" menu */
    private boolean shareMenuEnabled = false;

    /* So we know whether to hide or show the "current time" label */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread the activity was
     * built on; lookup callbacks use it to update dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation so playback
     * is only stopped when the screen was not rotated.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; played once the service
     * connects or the adapter is refreshed with a bound service, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the refresh spinner should run but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner later and updateRefreshAction clears the flag once it
     * has.
     */
    private boolean progressPending;
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while true,
     * onUserLeaveHint and onDestroy leave playback running because the activity is only being
     * recreated.
     */
    private boolean configRetained;
    /**
     * Whether the options menu keeps its refresh item; saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Whether Playlist.isExpandable reports that the track arrays need the manager service; it
     * chooses between load/expand through the service and building the playlist directly, and
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;

    /** Custom toolbar color */
    private int toolbarColor;

    private int unsetTrackIndex = -536870913;
    private int unsetIndex = -536870913;

    /**
     * Connection to the audio service; it reconciles the activity's playlist with the one the
     * service already holds and runs any pending auto-play.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder audioService) {
            // Assumes the binder is a ServiceBinder whose serviceRef holds an AudioService; the
            // result can still be null, which the next check allows for.
            Audio132577.this.audioService = (AudioService) ((ServiceBinder) audioService).serviceRef.get();
            serviceBound = true;
            if ((playlist != null) && (Audio132577.this.audioService != null)) {
                final Playlist servicePlaylist = Audio132577.this.audioService.getPlaylist();
                // A service with no playlist gets ours; a service holding the same playlist keeps
                // its own instance and the activity and adapter switch to it, so current track and
                // state match what plays. A service holding a different playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio132577.this.audioService.setPlaylist(playlist);
                    Audio132577.this.audioService.playerType = 1;
                    Audio132577.this.audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Audio132577.this.audioService.playerType = 1;
                    Audio132577.this.audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over pendingAutoPlay, which plays track 0;
                // both flags are consumed so the play happens once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            Audio132577.this.serviceBound = false;
        }
    };

    /**
     * So we can connect to AudioCacheService
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder cacheService) {
            // Runs on each connect: the shared cache file is selected first, then the
            // activity-specific cache file is passed to mergeAndDelete.
            Audio132577.this.cacheService = (AudioCacheService) ((ServiceBinder) cacheService).serviceRef.get();
            cacheBound = true;
            Audio132577.this.cacheService.selectCache("audio_cache.dat");
            Audio132577.this.cacheService.mergeAndDelete("Audio132577_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Dropping the loader here ties its lifetime to the cache connection.
            playlistLoader = null;
        }
    };

    /**
     * True only when the service is bound and its playlist counts as the same as the activity's by
     * isSamePlaylist. Prev/next buttons use it to choose between service commands and moving the
     * local cursor, and AudioServiceReceiver ignores broadcasts when it is false.
     */
    private boolean isPlaybackOfPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings needs a separate user grant; on older versions
        // it comes with installation, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio132577.this);
        }
        return true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE is treated as phone-less, which hides the ringtone menu entry and makes
        // setAsSound refuse ringtones.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reads the mode name stored by setRepeatMode, defaulting to OFF. valueOf never returns null
     * and throws IllegalArgumentException for a name that is not a RepeatMode constant, so the
     * fallbacks below run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = getSharedPreferences(SAVEFILE, Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /** Shuffling is not offered, so the mode is always sequential. */
    private Playlist.ShuffleMode loadShuffleMode() {
        final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the current playlist, then persists it with commit,
     * which writes synchronously, so loadRepeatMode sees it at once.
     */
    private void setRepeatMode(@NonNull final Playlist.RepeatMode repeatMode, @Nullable final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getSharedPreferences(SAVEFILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message changes the mode silently; the options-menu entries pass null,
        // the repeat indicator passes a description.
        if ((message != null) && (message.length() > 0)) {
            if (message != null) {
                if (message.length() > 0) {
                    // One Toast is created lazily and reused, so quick repeated taps replace its
                    // text instead of queueing several toasts.
                    if (toast == null) {
                        toast = Toast.makeText(Audio132577.this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(message);
                        toast.show();
                    }
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(@NonNull final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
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
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // The item id is the track index from onCreateItemContextMenu; -1 is kept for submenu
        // headers, which go to the superclass.
        final int index = item.getItemId();
        if (index != -1) { // not a submenu header

            // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info lookup, 11 download
            // then play, 12 queue download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop,
            // 18 restart from zero, 19 delete cached file. Any other group goes to the superclass.
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Only the item is remembered here; showDialog leads to
                            // onPrepareDialog, which starts the actual lookup for
                            // pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(LOOK_UP_DIALOG_ID);
                        }
                    }
                    return true;
                case 1:
                    if (ringtoneAllowed) {
                        // With settings writable the flow goes straight to the storage permission
                        // and the sound change; otherwise the user is first sent to the system
                        // write-settings screen and onActivityResult resumes from pendingType and
                        // pendingIndex.
                        if (canWriteSettings()) {
                            requestSetSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        int messageId = -1;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // describeTrack wraps the text in the listening_to string; if the
                                // result is still empty, the app name stands in.
                                String title = describeTrack(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }

                        if (messageId >= 0) {
                            Toast.makeText(Audio132577.this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case 16:
                    // Pause only acts on the row that is the current track of the playlist the
                    // service is playing; otherwise the event is still consumed by the return
                    // after the switch.
                    if ((audioService != null) && isPlaybackOfPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent playbackIntent = new Intent(audioService.getPauseAction(), null, Audio132577.this, audioService.getClass());
                        startService(playbackIntent);
                        return true;
                    }
                    break;

                case 17:
                    if ((audioService != null) && isPlaybackOfPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio132577.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                case 18:
                    // Restart from zero: for the track currently loaded in the service the player
                    // seeks to 0 and the stored cache progress is cleared; for any other track
                    // only the stored progress is cleared, if the cache service is bound. The list
                    // is redrawn either way so progress indicators update.
                    if ((audioService != null) && (playlist != null)) {
                        boolean notify = false;
                        if (isPlaybackOfPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            notify = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            notify = true;
                        }
                        if (notify) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded; others
                        // fall through and are consumed.
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            // Two request codes are drawn from RequestCodes.next(), one for each
                            // PendingIntent; PendingIntents with the same request code and equal
                            // intents would be treated as one, so the play intent and the nested
                            // load intent stay separate.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            // The PLAY intent names the track index, player type, playlist id,
                            // playlist-manager action prefix and title, and carries a
                            // PendingIntent that asks the playlist manager to load FILENAME; the
                            // whole intent is handed to the download as its autoplay action.
                            final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, Audio132577.this, AudioService.class);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio132577_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio132577_PlaylistManager.createLoadIntent(this, FILENAME);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same URI, autoplay flag and autoplay intent as
                                // extras.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio132577.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio132577");
                            return true;
                        }
                    }
                    break;
                // Both play groups start playback of the chosen index through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio132577");
                    return true;

                // Same cacheable, non-live check as group 11, but the download is only queued with
                // autoplay off.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the event is consumed
                    // without effect.
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Deleting works bound or unbound; unbound, the cache service is
                            // started with a DELETE intent for the item's URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any recognised group that breaks out of the switch, including those whose condition
            // failed, still reports the event as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * This method is called when the sending activity has finished, with the result it supplied.
     * @param requestCode The original request code as given to startActivity().
     * @param resultCode From sending activity as per setResult().
     * @param data From sending activity as per setResult().
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Request code 50 is the one used to open the system write-settings screen in
        // requestWriteSettings. The result code is not consulted: permission is read again with
        // canWriteSettings, and if still missing the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system screen for granting
     * write-settings to this package with request code 50, while Cancel, any other button or
     * dismissal clears the pending request.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(@NonNull final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(@NonNull final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Request permission to write to external storage and set a sound
     * @param type the sound type
     * @param index the track index to set as a sound
     */
    private void requestSetSound(final int type, final int index) {
        // Sets pending first because the rationale dialog and onRequestPermissionsResult read
        // pendingType and pendingIndex later. With storage permission already granted, menu type 3
        // (alarm) becomes setAsSound type 4 while 1 and 2 stay as they are, and the pending
        // request is cleared.
        pendingType = type;
        pendingIndex = index;
        final int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                default:
                    // ignore
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
            return;
        }

        // shouldShowRequestPermissionRationale is true after an earlier denial; the user then sees
        // an explanation before the system prompt. Otherwise the prompt appears directly.
        final boolean shouldShowPermissionRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldShowPermissionRequest) {
            final String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(@NonNull final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType was set to type just above, so the permission
                                    // request code is the menu sound type (1, 2 or 3) that
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio132577.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(@NonNull final DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }

    }

    /**
     * Get the permission result and act on it
     * @param requestCode the original request code
     * @param permissions array of permissions
     * @param grantResults array of results
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by requestSetSound; 3 again becomes
        // setAsSound type 4. A denied or empty result does nothing, and the pending request is
        // cleared in every case, including unknown codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 1);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 4);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, 2);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Shows a dialog to confirm an operation.
     *
     * @param message the message describing the operation
     * @param listener the listener
     * @param cancelListener the dialog cancellation event listener
     */
    private void showConfirmDialog(@NonNull final String message,
                                   @NonNull final DialogInterface.OnClickListener listener,
                                   @NonNull final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // back-press or touching outside goes to the cancel listener instead.
        final AlertDialog.Builder builder = new AlertDialog.Builder(Audio132577.this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Sets a sound as a specific type of sound, and notifies the user.
     *
     * @param index the index of the track
     * @param type the type of sound to set (1=ringtone, 2=notification sound, 4=alarm sound)
     */
    private void setAsSound(final int index, final int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and telephony when the type is ringtone; each failure shows its own toast.
        // On success SetRingtoneService receives the item, the playlist folder and the type.
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!(hasTelephony()) && (type == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of a type of sound.
     *
     * @param type the type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
     * @return the name of the type
     */
    private String getSoundTypeName(final int type) {
        // Expects the setAsSound numbering 1, 2 and 4; any other value, including the menu group
        // 3, throws IllegalArgumentException.
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle).  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Views are looked up only after super.onCreate has run.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio132577_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 check keeps an index that was already set.
        if (appNameId == -1) {
            appNameId = AppNames.getDefaultIndex(this);
        }

        // stateChanged records that a track-info lookup was in progress, which forces a fresh
        // playlist load below.
        boolean stateChanged = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                stateChanged = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restoring status text pushes it into the track title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager service is already loading, say after recreation mid-load, no second
        // request is made; expandability is only recomputed on a fresh start, and the spinner
        // shows if an expansion is running. Otherwise an expandable playlist is loaded through the
        // service, and a plain one is built directly from resources.
        pendingAutoPlay = false;
        if (Audio132577_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio132577_track_types, R.array.Audio132577_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio132577_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio132577_track_types,
                    R.array.Audio132577_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted (24 x 60 x 60 x 1000 = 86,400,000
                // ms); with the info dialog showing or a lookup pending, a maximum age of 0 is
                // passed instead.
                final long maxAge = showingTrackInfo || stateChanged ? 0L : (24L * 60L * 60L * 1000L);
                loadPlaylist(maxAge);
            } else {
                refreshPlaylist();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation recorded here is what onPause compares against.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(@NonNull final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(@NonNull final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            case LOOK_UP_DIALOG_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(@NonNull final DialogInterface dialog) {
                        // Cancelling only acts while a task exists: it stops the task, forgets the
                        // item and removes the dialog, so the next showDialog creates it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(LOOK_UP_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onClick(@Nullable final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play installs the playlist on the service and starts at the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio132577.this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio132577");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous goes to the service; otherwise
                // only the local cursor moves and the list is redrawn to show it.
                if (isPlaybackOfPlaylist()) {
                    final Intent previousTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousTrackIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    final Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextTrackIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffling is not offered; the mode is looked up but left unchanged.
                final Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                final Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // A negative index means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132577");
    }

    /**
     * Moves the playlist cursor, then fetches the item through the adapter, so the index must be
     * inside the adapter's data. Playback starts only with a bound service; without one nothing is
     * sent, and callers such as onServiceConnected replay auto-play once it connects.
     * trackTitleView is dropped so setStatusText looks it up again.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio132577.this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Binding after startService attaches the activity to the service just started, unless
            // already bound.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@Nullable final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@Nullable final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Builds share text: the title, with album, artist and year in parentheses as far as present,
     * then the URI for remote items; with no title the URI alone is used. For example title T, no
     * album, artist A and year Y give "T (A, Y)". The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(@Nullable final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = (album != null) && (album.length() > 0);
                final boolean haveArtist = (artist != null) && (artist.length() > 0);
                final boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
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
            } else {
                title = "";
                final String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Called when the stream information for a track has been looked up.
     * @param item the item
     * @param trackInfo the track info
     */
    private void showTrackInfo(@NonNull final AudioItem item, @Nullable final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOOK_UP_DIALOG_ID);
                    String shoutcastName;
                    // A non-empty result puts the song title two line breaks below the item title
                    // and builds a five-line status block: online or offline, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate. The empty result,
                    // compared by reference with TrackInfo2.empty(), shows just the item title.
                    if (trackInfo != null && (trackInfo != TrackInfo2.empty())) {
                        final String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
                        final String shoutcastStatus = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String shoutcastCurrentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
                        final String shoutcastPeakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
                        final String shoutcastMaxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
                        final String shoutcastBitRate = getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                        shoutcastName = shoutcastStatus + lineSep + shoutcastCurrentListeners + lineSep + shoutcastPeakListeners + lineSep + shoutcastMaxListeners + lineSep + shoutcastBitRate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastName = "";
                    }
                    trackInfoShoutcast = shoutcastName;
                    // Artist, album and year are cleared because the stream result carries none of
                    // them; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last one recorded as failing; null counts as
     * not new.
     */
    private boolean isNewHtml(@Nullable final String html) {
        if ((html != null) && !(html.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /** Whether the cached file with the given name exists on storage. */
    private boolean isCachedFilePresent(@Nullable final String fileName) {
        // Needs a bound cache service and a non-empty file name; the path comes from the cache
        // service and is checked on storage with File.exists.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     * @param newPlaylist the new playlist
     */
    private void updateServicePlaylist(@Nullable final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            // A -1 from both searches leaves the new playlist's index unchanged,
                            // because isValidIndex rejects it below.
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the layout does not shift while the
     * time blinks.
     */
    private void setTimeViewVisible(boolean visible) {
        if (visible) {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        } else {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each tick applies the flag and then flips it, so successive ticks alternate the time label
     * between shown and hidden.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                setTimeViewVisible(timeVisible);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by saveScrollPosition. A pending auto-play runs only when the service is stopped,
     * or paused on a different playlist, so playback of this playlist is not interrupted; the
     * pending index is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132577));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt(LISTINDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean playlistMatchesCurrent = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !(playlistMatchesCurrent))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean playlistMatchesCurrent = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !(playlistMatchesCurrent))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives the playlist manager's results; whether the service should be given the new
     * playlist is decided before the activity's field is replaced, because the check compares
     * against the old playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setPlaylist = true;
                }
                // The stored repeat and shuffle modes replace whatever the loaded playlist
                // carried.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio132577_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio132577.this.playlist = loadedPlaylist;
                    Audio132577.this.playlist.repeatMode = repeatMode;
                    Audio132577.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio132577.this.playlist);
                    refreshAdapter();
                    // After a load the playlist is saved back to FILENAME; the expanded branch
                    // skips this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(Audio132577.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not produce a playlist falls back to a full expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setPlaylist = true;
                }
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio132577_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The refresh spinner started by expandPlaylist stops once expansion is reported.
                hideRefreshAction();
            } else if (!"com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes the screen, by stopping
                    // the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        }

    }

    /**
     * Sets the text that is displayed to the user, which describes what's playing.
     * @param status the text
     */
    private void setStatusText(@Nullable final String status) {
        // Remembers the text for the saved-instance bundle and caches the view lookup; onStop and
        // playTrack clear the cached view so it is found again.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Reconciles cache records with files on storage and with playback state, off the main thread.
     * The activity field must be set before execution because doInBackground reads it without a
     * null check. The result is a Boolean that tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio132577 activity;

        @Override
        protected final Object doInBackground(@NonNull final Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Saved copies are kept only while on Wi-Fi; queued downloads are resumed only
                // while connected at all.
                final boolean offlineAllowed = NetworkState.isWifi();
                final boolean queueAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item makes isSameAs false
                    // for every track, so none is treated as current.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // Checking isCancelled on each iteration lets the cancel in onStop end the
                    // pass early.
                    for (int i = 0; (i < count) && !(isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved item loses its saved mark unless on Wi-Fi with its file
                                // present; a downloaded, unsaved item becomes saved under those
                                // conditions and otherwise drops back to NONE.
                                if (cacheItem.saved) {
                                    if (!(offlineAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued cacheable, non-live items are queued again; items still
                                // marked playing or streaming that are not the current track are
                                // set to STOPPED.
                                if (queueAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !(item.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded rules apply;
                    // items already in the right state are skipped without marking a change.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !(isCancelled()); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (offlineAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!(isCancelled()) && (changed) && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Receives audio service broadcasts and acts only while the service plays this activity's
     * playlist: state changes redraw the list, position changes move the seek bar and time label,
     * and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final String action = intent.getAction();
            if (!(isPlaybackOfPlaylist())) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int type = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again once onStop has cleared it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(text);
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String description = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (description != null) {
                    setStatusText(description);
                }
            }
        }

    }

    /**
     * Shows the service's position on the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing, so it stops once playback stops or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is available; the bar still receives -1 and the
                    // label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(text);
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int titleVibrantColor, int titleVibrantColorDark) {
        // -1 means no colour came from the swatch, so the previous toolbar colour stays.
        if (titleVibrantColor != -1) {
            toolbarColor = titleVibrantColor;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepare the dialog.
     *
     * @param id       The dialog ID.
     * @param dialog   The dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, @Nullable final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    final String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                final View artistHeading1 = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading1 = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading1 != null) {
                        albumHeading1.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading1 != null) {
                        albumHeading1.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading1 = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading1 != null) {
                        yearHeading1.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading1 != null) {
                        yearHeading1.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading1 != null) {
                        shoutcastHeading1.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading1 != null) {
                        shoutcastHeading1.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading1 = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading1 != null) {
                        descriptionHeading1.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the view has been laid out, when
                            // scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading1 != null) {
                        descriptionHeading1.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == LOOK_UP_DIALOG_ID) {
            // Showing the lookup dialog starts the lookup for pendingTrackInfoItem. Live streams
            // use StreamInfoTask2 unless the URL is the last recorded failure, which gets an empty
            // result at once; asset items are read through an AssetFileDescriptor with
            // AssetInfoTask; other items use StreamInfoTask on their URI.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        final StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only error codes -1 and -3 record the URL; other failures leave
                                // lastBadHtml unchanged, so the URL is tried again next time.
                                if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                            }
                        };
                        trackInfoTask = new StreamInfoTask2(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        // The description is always null here, so the dialog falls back to the
                        // item's own description; a missing title falls back to the item title.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                artist = info != null ? info.artist : null, year = info != null ? info.year : null,
                                description = null;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(LOOK_UP_DIALOG_ID);
                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = ((description != null) && (description.length() > 0)) ? description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        final String fileName = item.uri;
                        final String path = playlist != null ? playlist.folder : null;
                        // The playlist folder is prefixed when present: folder "sfx" and URI
                        // "horn.mp3" open "sfx/horn.mp3"; a null or empty folder opens the URI as
                        // given.
                        final String fullFileName = ((path != null) && !("".equals(path))) ? path + "/" + fileName : fileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(LOOK_UP_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, as after a cancel, the progress dialog is removed through the
            // handler rather than during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(LOOK_UP_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        boolean processed = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh expands the playlist, so
                // refreshAdapter can restore it afterwards.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio132577");
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio132577.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.share:
                String currentAudioTitle = "";
                // With an active service the share text comes from its now-playing text, unless
                // that equals the no_track string, plus the URI of a remote current item;
                // otherwise the playlist's current item is described. An empty result falls back
                // to the app name.
                if ((audioService != null) && audioService.isActive()) {
                    final String audioTitle = audioService.getNowPlayingText();
                    if ((audioTitle != null) && (audioTitle.length() > 0) && !(audioTitle.equals(getString(R.string.no_track)))) {
                        currentAudioTitle = getString(R.string.listening_to, audioTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (currentAudioTitle.length() > 0) {
                            currentAudioTitle += " ";
                        }
                        currentAudioTitle += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        currentAudioTitle = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (currentAudioTitle.length() == 0) {
                    currentAudioTitle = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentAudioTitle);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                {
                    // Shuffling is not offered; the item is left to the superclass.
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    processed = false;
                }
                break;
            default:
                processed = false;
                break;
        }
        if (!(processed)) {
            // If we did not handle it, let Android handle it.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio132577_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    final int rotation = display.getRotation();
                    if (displayRotation == rotation) {
                        final Intent pauseServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pauseServiceIntent);
                    }
                }
            }
        }
        saveScrollPosition();
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!(configRetained)) {
                if (audioService.isPlaying()) {
                    final Intent pauseServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseServiceIntent);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound) && !(serviceBindRequested)) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!(Audio132577_PlaylistManager.isSaving(this))) {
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops playback unless the activity is only being recreated.
     */
    @Override
    protected void onDestroy() {
        // Stops playback when the activity is really going away; the lookup task is cancelled and
        // the service reference dropped before super.onDestroy.
        if (audioService != null) {
            if (!(configRetained)) {
                if (audioService.isPlaying()) {
                    final Intent pauseServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(pauseServiceIntent);
                }
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void updateRefreshAction() {
        // Starts the refresh spinner by expanding the item's action view; if the menu does not
        // exist yet, progressPending defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Builds the playlist directly from the four resource arrays, with the stored repeat and
     * shuffle modes and the same id string expandPlaylist uses, then shows it.
     */
    private void refreshPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio132577/playlist_589630_617121_132577";
        final Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio132577_track_files,
                R.array.Audio132577_track_titles, R.array.Audio132577_track_descriptions,
                R.array.Audio132577_track_types);
        tracks.source = Playlist.PlaylistSource.MANUAL;
        tracks.shuffleMode = loadShuffleMode();
        tracks.repeatMode = loadRepeatMode();
        tracks.className = getClass().getName();
        playlist = tracks.build();
        refreshAdapter();
    }

    /**
     * Hands the manager a playlist built with the id, source, modes and class name but without the
     * resource arrays, then sends the array resource ids for it to expand, asking it to save
     * afterwards. The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio132577_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio132577/playlist_589630_617121_132577";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio132577_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132577_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132577_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132577_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132577_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.action.LOAD", null, this, Audio132577_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager.action.SAVE", null, this, Audio132577_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager takes the playlist to save from its static current playlist, so that is set
        // before the service is started.
        Audio132577_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Saves scroll position so to restore it on screen rotation or when resumed */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is stored instead so the next restore scrolls to
            // the top.
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX_KEY, itemIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString((R.string.Audio132577_activity_title));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

}
