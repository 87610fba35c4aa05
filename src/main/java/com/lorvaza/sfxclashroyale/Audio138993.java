/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service.
 * On create it either builds the playlist straight from resource arrays, or asks a playlist
 * manager service to load a saved JSON copy and falls back to expanding the arrays when no copy
 * can be loaded. Results come back as local broadcasts that receivers registered in onStart turn
 * into list refreshes and service updates. Taps, transport buttons and context-menu groups lead to
 * playTrack, ringtone setting (a write-settings then storage-permission chain whose request is
 * kept in two pending fields), sharing, track-info dialogs and cache downloads. Playback is
 * stopped when the user leaves the screen, but not when the activity is only recreated for a
 * rotation or configuration change.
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
 * The activity passes itself as the click, item-click and context-menu listener when it creates
 * the PlaylistAdapter, so row taps arrive in onItemClick and row menus in onCreateItemContextMenu
 * and onContextItemSelected.
 */
public class Audio138993 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lower-cases the fixed label and appends "_event", giving "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Static, so a single value is shared by every instance of this activity in the process.
     */
    private static boolean firstRun = true;
    /**
     * Static helper shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Set by playbackConnection when the bind completes and cleared in onDestroy; every use below
     * checks it for null first, because it stays null until the service is connected.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop, which lets onStart register it once and onStop
     * unregister it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. When it is null, the download, queue and delete menu actions fall
     * back to starting the cache service with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a pending sync does not refresh a stopped list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved across recreation and reapplied after
     * layout in onPrepareDialog; 0 means the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by showTrackInfo or by the file and asset listener,
     * read by onPrepareDialog for dialog 2, and carried across recreation through the instance
     * state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", and when it comes
     * back on recreation onCreate uses a playlist max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * The last stream url whose info request failed with code -3 or -1. Declared volatile so a
     * write from the task's error callback is visible to whichever thread next calls
     * isDifferentFromLastHtml.
     */
    volatile String lastBadHtml;
    /**
     * Decides between loading or expanding through the manager service and building the list in
     * place, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * resets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
     * onUserLeaveHint stop playback only while it is false.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; showRefreshAction and hideRefreshAction only touch it when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved across recreation.
     */
    private boolean progressActionPending;
    /**
     * Controls whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog buttons clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means no app name index has been chosen yet; onCreate replaces it with
     * AppNames.getDefaultIndex.
     */
    int appNameId = -1;
    /**
     * -1 means no request is pending. Otherwise it holds 1 for ringtone, 2 for notification or 3
     * for alarm, and pendingPermissionItem holds the playlist position. Both are reset to -1
     * together whenever a flow ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused so repeated repeat-mode changes replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int unsetTimeValue = -536870913;
    private int unsetTrackValue = -536870913;
    /**
     * serviceBound is true only from onServiceConnected until the unbind in onStop or a
     * disconnect. serviceStarted marks a bind that is in flight so onStart does not call
     * bindService twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen; with shareEnabled false, group 4 is never added
     * and is ignored if chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Controls whether the share entry of the options menu stays and is shown as an action.
     */
    private boolean shareVisible = false;
    /**
     * Flipped by blinkTask on every run to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted from
     * task callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation from a real exit.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by refreshPlaylistView or onServiceConnected, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that reconciles the cache record of each playlist item with files on disk,
     * the network type and, when bound, the service's live playback state. It returns Boolean true
     * when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; it has to be assigned before execute because doInBackground reads
         * it without a null check.
         */
        Audio138993 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache record is rewritten; it decides whether the
            // adapter is notified afterwards.
            boolean result = false;
            // Both the playlist and the cache service are required; without either, no record
            // changes and false is returned.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService localAudioCacheService = this.activity.audioCacheService;
                }
            } else {
                // Saved copies are kept only on Wi-Fi, while queued downloads may resume on any
                // connection.
                boolean allowCache = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isConnected();
                // With the service bound, play-state marks are reconciled as well; the else branch
                // only checks saved and downloaded files.
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is what every
                    // item is compared with, and the current-item updates below are skipped
                    // because sameList is false.
                    boolean sameList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = this.activity.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        // Checked on every item so the cancel(true) in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            // The item uri is the key for every cache-service call.
                            String filename = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.saved) {
                                    // A saved copy loses its saved flag when the device is off
                                    // Wi-Fi or the file has disappeared from the cache folder.
                                    if (!allowCache || !this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet marked saved is promoted
                                    // to saved when on Wi-Fi and the file exists; otherwise its
                                    // state is reset to NONE. Either way it counts as a change.
                                    if (allowCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(filename, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Read from the same cacheItem object fetched before the updates
                                // above, so this step works from that object's state.
                                CacheItem.CacheState mergedState = cacheItem.state;
                                // A queued item is queued again when any connection is up, but
                                // only if it is cacheable and not a live stream.
                                if ((allowDownload) && (mergedState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((mergedState == CacheItem.CacheState.PLAYING) || (mergedState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // playing from this list becomes STOPPED.
                                    if ((!sameList) || (!isCurrent)) {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item gets its mark from the service's live state even
                            // when it has no cache record yet, because this block sits outside the
                            // hasItem check. Stopped playback leaves the mark alone.
                            if ((sameList) && (isCurrent)) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip the
                    // result assignment, so an unchanged item, such as a saved file that still
                    // exists on Wi-Fi, does not trigger a redraw.
                    int cnt = this.activity.playlist.size();
                    for (int i = 0; i < cnt; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (this.activity.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.saved) {
                                    if (allowCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(filename, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemSaved(filename, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task is declared with raw AsyncTask types, and onPostExecute casts
            // it back.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            if ((!isCancelled()) && (result.booleanValue()) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts from the service are ignored unless the service is playing this
     * activity's playlist. State changes redraw the rows, position changes move the seek bar and
     * time label, and errors appear in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio138993.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // recyclerView is assigned in onCreate, before the receiver can be registered in
                // onStart.
                RecyclerView.Adapter localAdapter = Audio138993.this.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up again when needed because onStop drops the cached seek bar reference.
                if (Audio138993.this.seekBar == null) {
                    Audio138993.this.seekBar = ((SeekBar) Audio138993.this.findViewById(R.id.seekbar));
                }
                if (Audio138993.this.seekBar != null) {
                    // A missing position extra reads as 0, which puts the bar back at the start.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    Audio138993.this.seekBar.setProgress(position);
                    if (Audio138993.this.currentTimeView == null) {
                        Audio138993.this.currentTimeView = ((TextView) Audio138993.this.findViewById(R.id.time_current));
                    }
                    if (Audio138993.this.currentTimeView != null) {
                        Audio138993.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                // A null message leaves the current status text unchanged.
                if (errorMessage != null) {
                    Audio138993.this.showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument:
     * DialogInterface.BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2. Dismissing with back goes
     * to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent localIntent = new Intent("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.action.LOAD", null, this, Audio138993_PlaylistManager.class);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138993_playlist.json");
        // Callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000 ms, one day.
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Reads the parent class names from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio138993_activity_title);
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or gives the
     * existing one the new playlist. It then scrolls to the row stored by saveListIndex and
     * settles any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // Returns early when the list view is missing, so playlist changes made before onCreate
        // sets it up are shown at the next call.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio138993));
        } else {
            PlaylistAdapter listViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listViewAdapter != null) {
                listViewAdapter.setPlaylist(playlist);
            }
        }
        // Activity-private preferences, the same file saveListIndex writes to.
        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null) {
            // Defaults to row 0 when nothing has been saved yet.
            int listIndex = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a bound service the autoplay request is left pending, and onServiceConnected
        // carries it out when the bind completes.
        if ((this.playlist != null) && (this.audioService != null)) {
            boolean sameList;
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // For example, with autoPlayTrack = 3 and the service paused on this same list,
            // nothing plays, yet the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(this.autoPlayTrack);
                } else if (this.audioService.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                // Cleared after the first attempt so a later refresh does not start the track
                // again.
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playTrack(0);
                } else if (this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to OFF, and returns the
     * stored enum.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localRepeatMode = null;
        // A shared preferences file rather than getPreferences, so the repeat mode set here is
        // read under the same name wherever that file is used.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (localSharedPreferences != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name.
            localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks apply only when the lookup above produced null.
        if (localRepeatMode == null) {
            if (this.playlist != null) {
                localRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                localRepeatMode = this.audioService.getRepeatMode();
            } else {
                localRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return localRepeatMode;
    }

    /**
     * The local starts as SEQUENTIAL, so SEQUENTIAL is what is returned; the fallback chain below
     * runs only when the local is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (localShuffleMode == null) {
            if (this.playlist != null) {
                localShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                localShuffleMode = this.audioService.getShuffleMode();
            } else {
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return localShuffleMode;
    }

    /**
     * Applies the mode to the service and to the playlist, persists it for getRepeatMode, and
     * shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences localSharedPreferences;
        SharedPreferences.Editor localEditor;
        // The service and the playlist are each updated only when present; the preference is
        // written regardless.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        localSharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (localSharedPreferences != null) {
            localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this one sees
                // the new value.
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0)) {
            // The Toast is created once with empty text and then reused for every message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it later.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, for example when one
            // tall row fills the screen; 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences localSharedPreferences = getPreferences(0);
            if (localSharedPreferences != null) {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null) {
                    localEditor.putInt("listIndex", listIndex);
                    localEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds that same
        // playlist.
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23, WRITE_SETTINGS is granted at install, so true is returned without asking
        // the system.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean result = true;
        // If no TelephonyManager is available the device is treated as a phone.
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (localTelephonyManager != null) {
            // PHONE_TYPE_NONE, as on a Wi-Fi-only tablet, gives false; onCreateItemContextMenu and
            // setRingtoneOfType then refuse the ringtone type.
            result = localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved through the service's getFilePath and checked on disk.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * First stage of setting a sound: it remembers the request, asks for confirmation, and on OK
     * opens the system write-settings screen. onActivityResult receives request code 50 from that
     * screen and continues with the storage check.
     */
    private void requestSettingsPermission(final int requestType, final int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Negative, any other button and cancel all clear the pending request,
                            // so a later result cannot act on a stale position.
                            case -2:
                                Audio138993.this.pendingPermissionRequest = -1;
                                Audio138993.this.pendingPermissionItem = -1;
                                break;
                            case -1:
                                Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri makes the settings screen open on this app's own
                                // switch.
                                localIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                Audio138993.this.startActivityForResult(localIntent, 50);
                                break;
                            default:
                                Audio138993.this.pendingPermissionRequest = -1;
                                Audio138993.this.pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio138993.this.pendingPermissionRequest = -1;
                        Audio138993.this.pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Second stage: it needs WRITE_EXTERNAL_STORAGE. When that is missing it requests it, through
     * a rationale dialog if the platform says one should be shown, and returns with the pending
     * fields set. When it is already granted it sets the sound at once.
     */
    private void setRingtoneAfterPermission(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionItem = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -2:
                                        Audio138993.this.pendingPermissionRequest = -1;
                                        Audio138993.this.pendingPermissionItem = -1;
                                        break;
                                    case -1:
                                        // The request type doubles as the permission request code,
                                        // so onRequestPermissionsResult can tell the ringtone,
                                        // notification and alarm requests apart.
                                        ActivityCompat.requestPermissions(Audio138993.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio138993.this.pendingPermissionRequest);
                                        break;
                                    default:
                                        Audio138993.this.pendingPermissionRequest = -1;
                                        Audio138993.this.pendingPermissionItem = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio138993.this.pendingPermissionRequest = -1;
                                Audio138993.this.pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system prompt is shown directly; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
            // The pending fields stay set here because the permission answer arrives later and
            // needs the item position.
            return;
        }
        // Request types 1, 2 and 3 become sound types 1, 2 and 4, the numbering ringtoneTypeName
        // understands; any other request type sets nothing.
        switch (requestType) {
            case 1:
                setRingtoneOfType(position, 1);
                break;
            case 2:
                setRingtoneOfType(position, 2);
                break;
            case 3:
                setRingtoneOfType(position, 4);
                break;
        }
        // Cleared once the sound has been requested, so a later settings result cannot repeat it.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    private void setRingtoneOfType(int position, int ringtoneType) {
        // Requires mounted external storage; otherwise a toast names the sound type that could not
        // be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem localAudioItem = null;
            if (this.playlist != null) {
                // An invalid position leaves the item null, which leads to the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(position)) {
                    localAudioItem = this.playlist.getItem(position);
                }
                if (localAudioItem != null) {
                    // Live streams are refused because there is no fixed file to use.
                    if (localAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work in the background, given the item, the
                        // playlist folder and the sound type.
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                        localIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        localIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(localIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Keeps the text so onSaveInstanceState can persist it, and finds the title view again if
     * onStop or playTrack dropped it.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is remembered in progressActionPending and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressActionPending = false;
        } else {
            this.progressActionPending = true;
        }
    }

    /**
     * Collapses the progress view if it exists and always clears the remembered request, so a
     * rebuilt menu does not show progress again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActionPending = false;
    }

    /**
     * False for null and for the url that last failed, so a stream that has just failed is not
     * queried again.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && (!html.equals(this.lastBadHtml));
    }

    /**
     * Called from the live-stream info task when its result arrives. The dialog work is posted to
     * the handler so it runs on the handler's thread. It closes the progress dialog, fills the
     * track-info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingTrack = null;
        // The pending fields are cleared before the post, so a recreation in between does not
        // fetch the same track again.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio138993.this.removeDialog(3);
                    String tmp;
                    // Compares by reference, so only the exact object returned by
                    // TrackInfo2.empty() is treated as having no stream data.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        String str;
                        // For example, an item titled "Horn" with song title "Live" gives "Horn",
                        // two line separators, then "Live". An empty song title leaves just the
                        // item title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            str = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                        } else {
                            str = item.title;
                        }
                        // A nonzero status reads as online and 0 as offline.
                        String status = Audio138993.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Joins the status and the listener and bitrate figures with line
                        // separators into the text shown in the shoutcast rows.
                        tmp = status + lineSep + Audio138993.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + lineSep + Audio138993.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + lineSep + Audio138993.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + lineSep + Audio138993.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                        Audio138993.this.trackInfoTitle = str;
                    } else {
                        // With no stream data only the item title is shown, and the empty
                        // shoutcast text hides those rows in onPrepareDialog.
                        Audio138993.this.trackInfoTitle = item.title;
                        tmp = "";
                    }
                    Audio138993.this.trackInfoShoutcast = tmp;
                    // Stream info carries no artist, album or year, so they are set empty and
                    // onPrepareDialog hides their rows.
                    Audio138993.this.trackInfoArtist = "";
                    Audio138993.this.trackInfoAlbum = "";
                    Audio138993.this.trackInfoYear = "";
                    Audio138993.this.trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    Audio138993.this.trackInfoScrollY = 0;
                    Audio138993.this.showingTrackInfo = true;
                    Audio138993.this.showDialog(2);
                    Audio138993.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service. When the service is on the same playlist but its current
     * contents do not match, the current index is carried over; the playback position is copied in
     * every case where the service already held a playlist. If the service holds an unrelated
     * playlist, it returns without replacing it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // A service with no playlist skips the carry-over and simply receives newPlaylist.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list matches the activity's current list, the index carry-over
                // is skipped and only the position is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different playlist in the service is left alone; the early return also
                    // skips setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current; otherwise the item is looked up in
                    // newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item is looked up by identity first and then by uri, since a
                            // reloaded list may hold new objects for the same files.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // Without a current item the index becomes -1, which isValidIndex
                            // rejects below.
                            index = -1;
                        }
                    }
                    // An index that is not found or out of range leaves newPlaylist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the position lets playback continue from the same point once the service
                // has the new list.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The result is saved
     * to JSON, reported as PLAYLIST_EXPANDED or ERROR_EXPANDING, and the refresh progress runs
     * until then.
     */
    private void startPlaylistExpand() {
        Intent localIntent = new Intent("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio138993_PlaylistManager.class);
        // Uses the same id and MANUAL source as the list built directly in onCreate, with the
        // current shuffle and repeat modes.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.id = "Audio138993/playlist_589630_617121_138993";
        localPlaylistExpander.source = Playlist.PlaylistSource.MANUAL;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.className = getClass().getName();
        // The expander's output is published through the manager's static holder before the intent
        // is sent.
        Audio138993_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        // Only resource ids are sent; the service reads the files, titles, descriptions and types
        // arrays itself.
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138993_track_files);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138993_track_titles);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138993_track_descriptions);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138993_track_types);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138993_playlist.json");
        // The expanded list is also written to the same JSON file that startPlaylistLoad reads
        // later.
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // Shows progress now; the matching hide happens in PlaylistManagerReceiver or in onStop.
        showRefreshAction();
    }

    /**
     * Writes this.playlist to the JSON file through the manager service; the playlist is published
     * through the manager's static holder before the save intent is sent.
     */
    private void startPlaylistSave() {
        Intent localIntent = new Intent("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.action.SAVE", null, this, Audio138993_PlaylistManager.class);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138993_playlist.json");
        Audio138993_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(localIntent);
    }

    /**
     * Handles the manager service's replies. LOADED and EXPANDED replace the list; NOT_LOADED
     * starts an expansion; SAVED needs nothing; ERROR only hides progress after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            if ("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. It is true when the service has no list or holds the old one.
                int shouldPlay = 0;
                if ((Audio138993.this.audioService != null) && ((Audio138993.this.audioService.getPlaylist() == null)
                        || Audio138993.this.audioService.getPlaylist().isSamePlaylist(Audio138993.this.playlist))) {
                    shouldPlay = 1;
                }

                // The modes come from preferences rather than from the loaded file, so the user's
                // current repeat setting wins.
                Playlist.RepeatMode repeatMode = Audio138993.this.getRepeatMode();
                shuffleMode = Audio138993.this.getShuffleMode();

                // A null result leaves the existing playlist in place and changes nothing else.
                Playlist loaded = Audio138993_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio138993.this.playlist = loaded;
                    Audio138993.this.playlist.repeatMode = repeatMode;
                    Audio138993.this.playlist.shuffleMode = shuffleMode;
                    Audio138993.this.syncServicePlaylist(Audio138993.this.playlist);
                    Audio138993.this.refreshPlaylistView();
                    // The freshly loaded list is written straight back to the JSON file through
                    // startPlaylistSave.
                    Audio138993.this.startPlaylistSave();
                    // Even when syncServicePlaylist returned early, a service that had no list or
                    // had the old one is given the new list here.
                    if (shouldPlay != 0) {
                        Audio138993.this.audioService.setPlaylist(Audio138993.this.playlist);
                        Audio138993.this.audioService.playerType = 1;
                    }
                }
            } else {
                if ("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved copy is available, so the list is rebuilt from resources; the
                    // return skips the rest of the handler.
                    Audio138993.this.startPlaylistExpand();
                    return;
                }
                if ("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same flow as LOADED, without the save step, because expansion already saves
                    // when SAVE_AFTER_EXPANDING is set.
                    int shouldPlay = 0;
                    if ((Audio138993.this.audioService != null) && ((Audio138993.this.audioService.getPlaylist() == null)
                            || Audio138993.this.audioService.getPlaylist().isSamePlaylist(Audio138993.this.playlist))) {
                        shouldPlay = 1;
                    }
                    Playlist.RepeatMode expandedRepeat = Audio138993.this.getRepeatMode();
                    shuffleMode = Audio138993.this.getShuffleMode();

                    Playlist expanded = Audio138993_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        Audio138993.this.playlist = expanded;
                        Audio138993.this.playlist.repeatMode = expandedRepeat;
                        Audio138993.this.playlist.shuffleMode = shuffleMode;
                        Audio138993.this.syncServicePlaylist(Audio138993.this.playlist);
                        Audio138993.this.refreshPlaylistView();
                        if (shouldPlay != 0) {
                            Audio138993.this.audioService.setPlaylist(Audio138993.this.playlist);
                            Audio138993.this.audioService.playerType = 1;
                        }
                    }
                    // Progress is hidden even when no expanded list came back.
                    Audio138993.this.hideRefreshAction();
                } else if (!"com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String pmStatus = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                        if (pmStatus != null) {
                            // PlaylistStatus.valueOf throws IllegalArgumentException for a status
                            // string that is not an enum name.
                            switch (PlaylistStatus.valueOf(pmStatus)) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                    break;
                                // Only a failed expansion hides the progress view; loading and
                                // saving errors leave the screen as it is.
                                case ERROR_EXPANDING:
                                    Audio138993.this.hideRefreshAction();
                                default:
                                    return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestSettingsPermission uses for the system write-settings
        // screen. The result code is not consulted; canWriteSettings is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The storage stage runs only when both pending fields survived the trip to the
                // settings screen.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                    setRingtoneAfterPermission(this.pendingPermissionRequest, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        Audio138993.super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service as intents; previous
     * and next go through the service when it is playing this list, and otherwise only move this
     * list's cursor and redraw the rows.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Playlist.ShuffleMode localShuffleMode;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is given this activity's list before the play intent so the
                    // track index refers to it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;

                    Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        // Plays from the list's current index, or from 0 when there is no
                        // playlist.
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(localIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138993");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays another list, previous only moves this list's cursor;
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent localIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listViewAdapter = this.recyclerView.getAdapter();
                    if (listViewAdapter != null) {
                        listViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                } else if (this.playlist != null) {
                    // The move is tagged MANUAL so the playlist knows it was not an automatic
                    // advance.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listViewAdapter = this.recyclerView.getAdapter();
                    if (listViewAdapter != null) {
                        listViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                localShuffleMode = getShuffleMode();
                if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    localShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and toasts the
                // new mode through setRepeatMode.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch (localRepeatMode) {
                    case OFF:
                        localRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(localRepeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        localRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(localRepeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        localRepeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(localRepeatMode, toastText);
                }
            }
        }
    }

    /**
     * Polls the service once a second to move the seek bar and time label. It reposts itself on
     * the seek bar only while the service is playing, so it stops on its own after pause or stop.
     */
    private Runnable progressTask = new Runnable() {
        public void run() {
            if ((Audio138993.this.audioService != null) && (Audio138993.this.seekBar != null)) {
                int currentPosition = Audio138993.this.audioService.getCurrentPosition();
                // -1 means the service has no position yet; the bar is set to -1 and the label
                // shows "0:00".
                if (currentPosition != -1) {
                    Audio138993.this.seekBar.setProgress(currentPosition);
                    if (Audio138993.this.currentTimeView == null) {
                        Audio138993.this.currentTimeView = ((TextView) Audio138993.this.findViewById(R.id.time_current));
                    }
                    if (Audio138993.this.currentTimeView != null) {
                        Audio138993.this.currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    Audio138993.this.seekBar.setProgress(currentPosition);
                    if (Audio138993.this.currentTimeView == null) {
                        Audio138993.this.currentTimeView = ((TextView) Audio138993.this.findViewById(R.id.time_current));
                    }
                    if (Audio138993.this.currentTimeView != null) {
                        Audio138993.this.currentTimeView.setText("0:00");
                    }
                }
                if (Audio138993.this.audioService.isPlaying()) {
                    // Posting on the seek bar ties the next run to that view's message queue.
                    Audio138993.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The menu item id carries the playlist position and the group id selects the action: 1 to 3
     * set sounds, 4 shares, 6 shows track info, 11 to 13 and 19 manage cache downloads, 14 to 18
     * control playback. An id of -1 or an unknown group goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean result = true;
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    // Each sound group first checks write-settings permission. Without it the
                    // settings request flow runs; with it the storage stage runs directly.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            // The share text comes from buildTrackLabel, and the app name is used
                            // when the label is empty; a missing playlist or item produces an
                            // error toast instead.
                            AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String trackLabel = buildTrackLabel(item);

                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameId)});
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // showDialog(3) leads to onPrepareDialog, which starts fetching info
                            // for pendingTrack.
                            this.pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Play
                case 14:
                case 15:
                    // Groups 14 and 15 both play the item at that position.
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138993");
                    break;

                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {

                        boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause applies only when this row is the service's current track on the
                        // same list; any other row is ignored.
                        if ((sameList) && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.playerType = 1;
                            // Autoplay is turned off before these service actions so playback does
                            // not resume on its own.
                            this.audioService.setAutoPlay(false);
                            Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(localIntent);
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {

                        boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if ((sameList) && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(localIntent);
                        }
                    }
                    break;
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean changed = false;
                        boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // For the current track it seeks to 0 and clears the cached progress. For
                        // any other row only the cached progress is cleared, and only when the
                        // cache service is bound.
                        if ((sameList) && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        // The rows are redrawn only when a progress value was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                            // PendingIntent matching ignores extras, so fresh request codes from
                            // RequestCodes.next() keep a play intent with an earlier index or
                            // title from being reused.
                            int requestId = RequestCodes.next();
                            Playlist plistCopy = this.playlist;
                            String trackTitle = item.title;
                            // This play intent is not started now; it is wrapped in a
                            // PendingIntent that the cache service fires once the download
                            // finishes.
                            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (plistCopy != null) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", plistCopy.id);
                            }
                            String prefix = Audio138993_PlaylistManager.getActionPrefix();
                            // The manager's action prefix and a load PendingIntent let the audio
                            // service reload this playlist by itself when it starts playing.
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio138993_PlaylistManager.createLoadIntent(this, "Audio138993_playlist.json");
                            // Flag 0 returns an existing PendingIntent unchanged if an equal one
                            // with the same request code already exists.
                            PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    // Without a bound cache service the same request goes as a
                                    // DOWNLOAD intent with AUTOPLAY true.
                                    Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio138993");
                            } else {
                                // Reached only if getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                            if (this.audioCacheService != null) {
                                // Queues a download without autoplay; cacheable, non-live items
                                // only.
                                this.audioCacheService.queueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // Cancelling needs a bound cache service; without one nothing happens.
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                // Delete falls back to a DELETE intent when the cache service is
                                // not bound.
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Builds the text used for sharing. The title comes first, then any of artist, album and year
     * in parentheses joined by ", ", then the uri if the item is shareable. An item without a
     * title uses only its uri. The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String textLabel = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example, title "Horn", artist "Band", album "Live" and no year give "Horn
                // (Band, Live)"; a shareable item then also gets a space and its uri.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String infoPart = "";
                    if (hasArtist) {
                        infoPart = infoPart + artist;
                        if (hasAlbum) {
                            infoPart = infoPart + ", " + album;
                        }
                        if (hasYear) {
                            infoPart = infoPart + ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoPart = infoPart + album;
                        if (hasYear) {
                            infoPart = infoPart + ", " + year;
                        }
                    } else if (hasYear) {
                        infoPart = infoPart + year;
                    }
                    title = title + " (" + infoPart + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                textLabel = title;
            } else {
                // Without a title, the uri alone is used when present; otherwise the label stays
                // empty before wrapping.
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) {
                    textLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{textLabel});
    }

    /**
     * Sets up the list, restores track-info and status state, reads the autoplay extra, then gets
     * a playlist. If the manager is idle, an expandable list is loaded through the manager and a
     * fixed list is built from the arrays at once. If the manager is already busy, only flags and
     * progress are restored and its broadcast brings the list.
     */
    public void onCreate(Bundle savedState) {
        Audio138993.super.onCreate(savedState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio138993_activity_title);

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Fixed size lets RecyclerView skip remeasuring itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        (this.recyclerView).setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        // Track info
        boolean gettingTrackInfo = false;
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingTrack = ((AudioItem) savedState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrack != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Status text
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                // The restored status text is shown at once.
                showStatusText(this.statusText);
            }
            this.progressActionPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras
        Intent localIntent = getIntent();
        if (localIntent != null) {
            // -1 when the extra is absent, meaning nothing is played automatically.
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);

            localIntent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack extra starts playback on creation; the play-from-start
        // flag is reset every time.
        this.autoPlayPending = false;

        // Playlist
        if (!Audio138993_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138993_track_types, R.array.Audio138993_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 0 while track info is shown or being fetched, and 86400000 ms, one
                // day, otherwise.
                long maxAge = this.showingTrackInfo ? 0L : gettingTrackInfo ? 0L : 86400000L;

                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander plistOriginal = new Playlist.PlaylistExpander(this);
                plistOriginal.id = "Audio138993/playlist_589630_617121_138993";
                // Builds the list directly from the four resource arrays, using the same id as
                // startPlaylistExpand.
                Playlist.PlaylistExpander localPlaylistExpander = plistOriginal.withResources(this, R.array.Audio138993_track_files, R.array.Audio138993_track_titles, R.array.Audio138993_track_descriptions, R.array.Audio138993_track_types);

                localPlaylistExpander.source = Playlist.PlaylistSource.MANUAL;
                localPlaylistExpander.shuffleMode = getShuffleMode();
                localPlaylistExpander.repeatMode = getRepeatMode();
                localPlaylistExpander.className = getClass().getName();

                this.playlist = localPlaylistExpander.build();

                // Shows the new list and settles any autoplay request if the service is already
                // bound.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is worked out from the arrays; after recreation
            // the restored value is kept.
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138993_track_types, R.array.Audio138993_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio138993_PlaylistManager.isExpanding(this)) {
                // Resumes the progress view if an expansion is still running in the manager
                // service.
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager localWindowManager = (WindowManager) getSystemService("window");
        Display localDisplay = localWindowManager.getDefaultDisplay();
        if (localDisplay != null) {
            // Baseline rotation for the check in onPause.
            this.displayRotation = localDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a recreated activity
                                // from reopening the dialog.
                                Audio138993.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio138993.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // track; removeDialog drops the managed instance so it is not restored.
                        if (Audio138993.this.pendingTask != null) {
                            Audio138993.this.pendingTask.cancel(true);
                            Audio138993.this.pendingTask = null;
                            Audio138993.this.pendingTrack = null;
                            Audio138993.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show. For dialog 2 it fills the rows and hides the heading, line and text
     * of any empty field. For dialog 3 it starts the info fetch for pendingTrack, or closes the
     * dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted because the ScrollView has no content height until
                        // layout runs.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio138993.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The early return comes only after the description is set; every row
                        // above has already been handled.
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
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask2, unless their url just failed. Other tracks use
            // AssetInfoTask for assets and StreamInfoTask for other uris.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A url recorded as failing is not queried again; empty info is shown instead.
                    if (isDifferentFromLastHtml(track.uri)) {
                        this.pendingTrack = track;
                        // onTrackInfo goes through showTrackInfo, which posts its UI work to the
                        // handler.
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                Audio138993.this.showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    // Shows just the title and description without stream figures.
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info object is tolerated; every field then reads as null.
                        final String title = (info != null) ? info.title : null;
                        final String album = (info != null) ? info.album : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String year = (info != null) ? info.year : null;
                        Audio138993.this.pendingTask = null;
                        Audio138993.this.pendingTrack = null;
                        // Closing the progress dialog before showing dialog 2 keeps the two from
                        // overlapping.
                        Audio138993.this.removeDialog(3);
                        // An empty metadata title falls back to the playlist item's own title.
                        Audio138993.this.trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        Audio138993.this.trackInfoAlbum = album;
                        Audio138993.this.trackInfoArtist = artist;
                        Audio138993.this.trackInfoYear = year;
                        Audio138993.this.trackInfoShoutcast = "";
                        Audio138993.this.trackInfoDescription = track.description;
                        Audio138993.this.trackInfoScrollY = 0;
                        Audio138993.this.showingTrackInfo = true;
                        Audio138993.this.showDialog(2);
                    }
                };
                // Assets are read through a file descriptor, since they are not plain files with a
                // path.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "sfx" and file "horn.mp3" give "sfx/horn.mp3"; a
                        // null or empty folder gives "horn.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the pending fields and closes the progress dialog
                        // without showing any info.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio138993.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are not assets have their uri read by StreamInfoTask.
                StreamInfoTask fileTask = new StreamInfoTask(listener);
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{track.uri});
                return;
            }
            // No pending track, for example after recreation lost it, so the progress dialog is
            // simply closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio138993.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone request types used in setRingtoneAfterPermission,
     * and grants map them to sound types 1, 2 and 4. A denial is silent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, whatever the code, so a stale position is never reused.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    protected void setContentView() {
        // Inflates the audio_main layout through the base class.
        Audio138993.super.setContentView(R.layout.audio_main);
    }

    protected void onResume() {
        Audio138993.super.onResume();
    }

    /**
     * Saves everything needed to rebuild the track-info dialog, the status text and the refresh
     * progress after recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        Audio138993.super.onSaveInstanceState(outState);

        // Written only when set, so a missing key on restore means no fetch was in progress.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is omitted and restore defaults to 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActionPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        Audio138993.super.onRestoreInstanceState(savedState);
    }

    /**
     * Binds the soundboard service and registers the three receivers. Each step is guarded so a
     * repeated onStart without an onStop does not bind or register twice.
     */
    protected void onStart() {
        Audio138993.super.onStart();
        // Stream type
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Service binding
        if ((!this.serviceBound) && (!this.serviceStarted)) {
            // Set before binding so a second onStart during an unfinished bind does not bind
            // again.
            this.serviceStarted = true;

            // The bind intent asks the service for player type 1, the same value used in play
            // intents.
            Intent localIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running.
            bindService(localIntent, this.playbackConnection, 1);
        }
        // Receivers
        if (this.audioServiceReceiver == null) {
            // The service's local broadcasts that AudioServiceReceiver listens for; that receiver
            // acts only on state, position and error.
            IntentFilter localIntentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
            }
        }
        // Listens for the ringtone service's result broadcasts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
            }
        }
        // Listens for all five manager replies, including SAVED, which the receiver ignores.
        if (this.playlistManagerReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, drops cached views and hides progress.
     */
    protected void onStop() {
        Audio138993.super.onStop();

        if ((this.playlistExpandable) && (!Audio138993_PlaylistManager.isSaving(this))) {
            startPlaylistSave();
        }
        // Cancelled with interruption so the background loop stops at its next isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens only if the connection completed; audioService itself stays assigned
        // until onDestroy.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            // Resetting serviceStarted lets the next onStart bind again.
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again on next use, since the layout may have been replaced.
        this.titleView = null;
        this.seekBar = null;

        // A progress view cannot stay expanded while the activity is stopped.
        hideRefreshAction();
    }

    protected void onPause() {
        Audio138993.super.onPause();

        // Stops playback when the activity is paused while playing, unless the rotation changed
        // since onCreate.
        if ((this.audioService != null) && (this.audioService.isPlaying())) {
            WindowManager localWindowManager = (WindowManager) getSystemService("window");
            Display localDisplay = localWindowManager.getDefaultDisplay();
            if (localDisplay != null) {
                // For example, if onCreate recorded 0 and the display now reports 1, the activity
                // is rotating and playback continues into the recreated instance.
                int currentRotation = localDisplay.getRotation();
                // Stop playback unless the activity is only being rotated
                if (this.displayRotation == currentRotation) {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
            }
        }
        saveListIndex();
        // Cleared here because onRetainCustomNonConfigurationInstance sets it later in the same
        // teardown, so onDestroy sees true only during a configuration change.
        this.configChanging = false;
    }

    protected void onRestart() {
        Audio138993.super.onRestart();
        // Only expandable playlists are refreshed on return.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The manager's last recorded status decides the step: EXPANDED expands again and
            // SAVED loads with a one-day max age; any other status does nothing.
            PlaylistStatus status = Audio138993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    protected void onDestroy() {
        // Stops playback on a real finish but not during a configuration change, when the new
        // instance takes over.
        if ((this.audioService != null) && (!this.configChanging) &&
                (this.audioService.isPlaying())) {
            Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(localIntent);
        }
        // Cancels any running info task so its callback cannot touch this instance after
        // destruction.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        // Drops the service reference; unbinding already happened in onStop.
        this.audioService = null;

        Audio138993.super.onDestroy();
    }

    protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
        // -1 means the palette gave no swatch, so the previous toolbar colour is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change before the base class returns its retained
        // object.
        this.configChanging = true;
        return Audio138993.super.onRetainCustomNonConfigurationInstance();
    }

    protected void onUserLeaveHint() {
        // Leaving with the home key or by switching apps stops playback, unless a configuration
        // change is in progress.
        if ((this.audioService != null) && (!this.configChanging) &&
                (this.audioService.isPlaying())) {
            Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(localIntent);
        }
    }

    /**
     * Keeps the share item only when shareVisible is set, showing it as an always-visible action,
     * and keeps the refresh item only for expandable lists, replaying any pending progress request
     * once the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();

        localMenuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                localMenuItem.setShowAsAction(2);

                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(2);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so showRefreshAction and hideRefreshAction can reach
        // it.
        if (this.needRefreshAction) {
            // Refresh action
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now.
            if (this.progressActionPending) {
                showRefreshAction();
            }
        } else {
            // The field is nulled along with removing the item so progress calls become no-ops.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return Audio138993.super.onCreateOptionsMenu(localMenuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode; OFF is checked by default,
        // and any other mode falls to that default.
        MenuItem localMenuItem = menu.findItem(R.id.repeat_mode);
        if (localMenuItem != null) {
            SubMenu localSubMenu = localMenuItem.getSubMenu();
            if (localSubMenu != null) {
                // The stored preference is read each time the menu is prepared, so changes from
                // the repeat button show up too.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                localMenuItem = localSubMenu.findItem(itemId);
                if (localMenuItem != null) {
                    localMenuItem.setChecked(true);
                }
            }
        }
        return Audio138993.super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        Playlist.ShuffleMode localShuffleMode;
        switch (menuItem.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                // Go to current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first so the rebuilt list can return to the same row.
            case R.id.refresh:
                // Refresh playlist
                saveListIndex();
                // Rebuilds the list from resources and shows progress until the manager replies.
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138993");
                result = true;
                break;
            // Share text comes from the service's now-playing text and shareable uri while it is
            // active. Otherwise it is built from the list's current item, and failing both it
            // falls back to the app name.
            case R.id.share:
                // Share
                String shareText = "";
                // The service is used only while active, which keeps text from an idle service out
                // of the message.
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // A current index of -1 skips this branch, leaving the app-name fallback
                    // below.
                    shareText = buildTrackLabel(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                result = true;
                break;
            // The shuffle entries leave result false, so they fall through to the base class.
            case R.id.shuffle_mode_off:
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                localShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply only when a playlist exists, and pass no toast message.
                if (this.playlist != null) {
                    Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(localRepeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(localRepeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(localRepeatMode, null);
                    result = true;
                }
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(localIntent);
                }
                result = true;
        }
        // Anything left unhandled goes to the base class.
        if (!result) {
            result = Audio138993.super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * On connect it stores the service, then gives it this list if it holds none or an empty one,
     * or adopts the service's own instance when it holds the same playlist. A service holding
     * another playlist is left untouched. Pending autoplay runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's serviceRef.
            Audio138993.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio138993.this.serviceBound = true;

            // Before the playlist exists, for example while the manager is still loading, nothing
            // is synced here; PlaylistManagerReceiver hands the list over later.
            if ((Audio138993.this.playlist != null) && (Audio138993.this.audioService != null)) {
                Playlist servicePlaylistCopy = Audio138993.this.audioService.getPlaylist();
                // An empty service list counts as no list, so the activity's list replaces it
                // without autoplay.
                if ((servicePlaylistCopy == null) || (servicePlaylistCopy.size() == 0)) {
                    Audio138993.this.audioService.setPlaylist(Audio138993.this.playlist);
                    Audio138993.this.audioService.playerType = 1;
                    Audio138993.this.audioService.setAutoPlay(false);
                } else if (Audio138993.this.playlist.isSamePlaylist(servicePlaylistCopy)) {
                    // Adopting the service's instance makes the rows show the service's current
                    // index and state.
                    Audio138993.this.playlist = servicePlaylistCopy;
                    Audio138993.this.audioService.playerType = 1;
                    Audio138993.this.audioService.setAutoPlay(false);
                    PlaylistAdapter listViewAdapter = (PlaylistAdapter) Audio138993.this.recyclerView.getAdapter();
                    if (listViewAdapter != null) {
                        listViewAdapter.setPlaylist(servicePlaylistCopy);
                    }
                }
                // A pending autoplay request from the launch intent is handled once here, and both
                // fields are cleared.
                if (Audio138993.this.autoPlayTrack >= 0) {
                    Audio138993.this.playTrack(Audio138993.this.autoPlayTrack);
                    Audio138993.this.autoPlayTrack = -1;
                    Audio138993.this.autoPlayPending = false;
                } else if (Audio138993.this.autoPlayPending) {
                    Audio138993.this.playTrack(0);
                    Audio138993.this.autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            Audio138993.this.serviceBound = false;
        }
    };

    /**
     * Plays the item at index: it moves the list's cursor, gives the service the list and sends a
     * play intent with the index. If no item is found at that index, or no service is bound, it
     * only moves the cursor.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so the list view must already exist; an out-of-range
        // index or a missing adapter leaves the item null.
        PlaylistAdapter listViewAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listViewAdapter != null) {
            audioItem = listViewAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // The index sent refers to the list given to the service just above.
            localIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            startService(localIntent);
            // The title view is looked up again on next use.
            this.titleView = null;
            // When the connection has dropped, the play intent is reused as the bind intent to
            // reconnect.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(localIntent, this.playbackConnection, 1);
            }
        }
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id the playlist
     * position, which onContextItemSelected reads back; invalid positions get no entries.
     */
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem localAudioItem = this.playlist.getItem(position);
            if (localAudioItem != null) {
                contextMenu.setHeaderTitle(localAudioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setRingtoneOfType.
            if ((this.ringtoneEnabled) && (hasTelephony())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138993");
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When the cache service connects it selects the shared "audio_cache.dat" cache and then calls
     * mergeAndDelete with this activity's own cache file name; the order matters because the merge
     * targets the cache selected just before it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio138993.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio138993.this.cacheBound = true;
            Audio138993.this.audioCacheService.selectCache("audio_cache.dat");
            Audio138993.this.audioCacheService.mergeAndDelete("Audio138993_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and the playlist loader reference.
            Audio138993.this.cacheBound = false;
            Audio138993.this.playlistLoader = null;
        }
    };
    /**
     * Each run flips the time label between visible and invisible; it does nothing while the label
     * has not been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (Audio138993.this.currentTimeView != null) {
                Audio138993.this.currentTimeView.setVisibility(Audio138993.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio138993.this.blinkVisible = (!Audio138993.this.blinkVisible);
            }
        }
    });
}
