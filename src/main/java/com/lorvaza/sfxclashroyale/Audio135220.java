/*
 * Runs a soundboard screen that lists a playlist of audio tracks and plays them through a bound
 * AudioService. Each row's context menu can play, download, rewind or share a track, or install it
 * as ringtone, notification or alarm sound. The playlist is built at once from resource arrays or,
 * when expandable, comes from a playlist-manager service that loads, expands and saves it,
 * reporting back by local broadcast to PlaylistManagerReceiver. onStart binds the audio service
 * and registers three receivers, and onStop saves, unbinds and unregisters them. Setting a sound
 * chains write-settings and storage permission checks, keeping the pending request code and track
 * index in two fields until the chain ends.
 */
package com.lorvaza.sfxclashroyale;

import android.Manifest.permission;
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
 * Acts as the click, row-click and context-menu listener for the PlaylistAdapter that updateList
 * creates, so the buttons and rows all route back into this activity.
 */
public class Audio135220 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Index handed to AppNames for the share fallback text; -1 means none chosen yet, and onCreate
     * replaces it with AppNames.getDefaultIndex before any share action can read it.
     */
    int appNameId = -1;
    /**
     * Request codes 1 to 3 double as the context-menu group ids set in onCreateItemContextMenu, so
     * onContextItemSelected can pass a group id straight on as the permission request code that
     * onRequestPermissionsResult later switches on.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only when a result comes back with this code.
     */
    private static final int REQUEST_APP_SETTINGS = 50;

    /**
     * Pending sound request kept across the asynchronous permission dialogs; -1 in either field
     * means nothing is pending, and a grant, denial, cancel or completed request resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Overwritten from PodcastPreferences on every onStart, so the initial STREAM value only lasts
     * until the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Local broadcasts stay inside this app's process; onStart registers and onStop unregisters
     * each receiver through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast reused by setRepeatMode, so rapid mode changes replace its text instead of
     * queueing a separate toast for each change.
     */
    private Toast statusToast = null;

    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Background pass over the playlist that brings each cached item's saved flag and state in
     * line with the files on disk and with what the audio service is playing. All data is read
     * through the audio field, which must be set before execute. It returns a Boolean telling
     * onPostExecute whether any row changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio135220 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a bound cache service; the pass
            // then returns false.
            if (audio.playlist == null || audio.audioCacheService == null) {
                if (audio.playlist != null) {
                    AudioCacheService acs = audio.audioCacheService;
                }
            } else {
                // Network state is read once per pass, so every item in one run is judged against
                // the same Wi-Fi and connectivity values.
                boolean isWifi = NetworkState.isWifi();
                boolean isConnected = NetworkState.isConnected();

                // With the audio service bound the pass also reflects playback state onto rows;
                // the else branch below performs only the file checks.
                if (audio.audioService != null) {
                    // current is true only when the service holds this screen's playlist;
                    // otherwise currentItem is AudioItem.empty(), so isSameAs matches no real row
                    // and isCurrentItem stays false.
                    boolean current = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = current
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = audio.playlist.size();

                    // isCancelled() is checked on every iteration so that onStop's cancel(true)
                    // ends a long pass early instead of finishing the whole playlist.
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = audio.playlist.getItem(ix);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audio.audioCacheService.hasItem(path)) {
                                boolean fileExists;
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(path);
                                // A saved item keeps its flag only when on Wi-Fi and its file
                                // exists; off Wi-Fi the check counts as missing, so the saved flag
                                // is cleared and the row reported as changed.
                                if (cacheItem.saved) {
                                    fileExists = isWifi && audio.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        audio.audioCacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = isWifi && audio.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        audio.audioCacheService.setItemSaved(path, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to queueDownload again only while
                                // connected, and only if cacheable and not a live stream.
                                // Otherwise a PLAYING or STREAMING mark on a row that isn't the
                                // service's current track is reset to STOPPED.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!current || !isCurrentItem) {
                                            audio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current row is then stamped from the live player:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // player state leaves its cache state as it is.
                            if (current && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run, following the same saved
                    // and DOWNLOADED rules as the branch above.
                    int count = audio.playlist.size();

                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = audio.playlist.getItem(ix);
                        if (item != null) {
                            String path = item.uri;

                            if (audio.audioCacheService.hasItem(path)) {
                                boolean fileExists;
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(path);
                                if (cacheItem.saved) {
                                    fileExists = isWifi && audio.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        audio.audioCacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = isWifi && audio.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        audio.audioCacheService.setItemSaved(path, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the flag can travel as the task's Object result into onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // A cancelled task skips the refresh; notifyDataSetChanged runs only when the pass
            // reported a change and the list already has an adapter.
            if (!isCancelled()) {
                if (changed && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
     * Takes the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, NOT_LOADED falls back to expanding from resources, SAVED needs no
     * action, and ERROR only stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old one; it is also true when the service holds no playlist yet.
                boolean wasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and put back on the new playlist, so a loaded
                // file doesn't override the repeat and shuffle modes currently chosen on screen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio135220_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before the list so updateAudioService can carry the
                    // current index and playback position across; the loaded playlist is then
                    // saved back through the manager.
                    updateAudioService(playlist);
                    updateList();
                    savePlaylist();

                    // A service that was on this playlist is pointed at the new instance, with
                    // player type 1, so later commands refer to the same object the list shows.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resource arrays, which
                // also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as LOADED, but without savePlaylist: expandPlaylist already asked
                // the manager to save with SAVE_AFTER_EXPANDING set.
                boolean wasPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio135220_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateAudioService(playlist);
                    updateList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stops the spinner that expandPlaylist started, whether or not a playlist came
                // back.
                hideRefreshProgress();
            } else if (!"com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = data.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status string that isn't a
                        // PlaylistStatus name; only ERROR_EXPANDING changes the screen.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            default:
                                return;
                        }
                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the UI, but only while the service is playing
     * this screen's playlist; broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                data.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                data.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's indicator, so the whole list is redrawn
                // rather than one row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // Views are looked up lazily and cached; onStop sets seekBar to null, so the first
                // position update after a restart finds it again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // A missing extra reads as 0, which shows as the start of the track in both
                    // the seek bar and the elapsed-time text.
                    int position = data.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else {
                if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                        // Error text replaces the title line through setStatusText, which also
                        // keeps it for onSaveInstanceState so it survives recreation.
                        String errorMessage = data.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setStatusText(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set from the binder in audioConnection and nulled in onDestroy; every use checks for null
     * because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection; while it is null the context-menu cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Builds the share text from a track. With a title, available artist, album and year follow in
     * parentheses separated by commas, e.g. title T, artist A, album B gives "T (A, B)"; remote
     * tracks then get a space and their URI. Without a title the URI alone is used. The text
     * always passes through the listening_to string, even when it is empty.
     */
    private String buildTrackLabel(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";

                    if (hasArtist) {
                        info += artist;

                        if (hasAlbum) {
                            info += ", ";
                            info += album;
                        }

                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else {
                        if (hasAlbum) {
                            info += album;

                            if (hasYear) {
                                info += ", ";
                                info += year;
                            }
                        } else {
                            if (hasYear) {
                                info += year;
                            }
                        }
                    }
                    info += ")";

                    title = info;
                }

                text = title;

                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += track.uri;
                }
            } else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, plays nothing and logs nothing.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio135220");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a phone radio, so devices that report no phone type don't get this
            // entry.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                contextMenu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                contextMenu.add(PERMISSION_REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                // Group 4 is the share action handled in onContextItemSelected.
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio135220_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEvent() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean valid = true;

        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            valid = false;
        }

        return valid;
    }

    /**
     * Collapses the refresh action view and cancels any deferred spinner start that
     * onCreateOptionsMenu would otherwise perform.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's info is fetched again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Null-safe check that the bound service holds this screen's playlist; the receivers and the
     * prev and next buttons use it to choose between commanding the service and moving the local
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * False without a cache service or for a null or empty file name; otherwise the cache service
     * resolves the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the material style key.
        return Audio135220.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the stored sound request
        // continues with the storage check; if not, it is abandoned by clearing both fields. The
        // decision uses canWriteSettings rather than resultCode.
        if (requestCode == Audio135220.REQUEST_APP_SETTINGS) {
            if (this.canWriteSettings()) {
                // Both fields must still hold a request; a -1 means the chain was already cleared
                // and nothing resumes.
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the service as action intents; prev
     * and next command the service when it is playing this playlist and otherwise just step the
     * local playlist and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is pointed at this playlist before the PLAY intent so
                    // TRACK_INDEX refers to it; with no playlist index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    this.startService(intent);

                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio135220");
                }
            } else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (this.audioService != null) {
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (this.isPlayingThisPlaylist()) {
                                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                            } else {
                                if (this.playlist != null) {
                                    this.playlist.previous();
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // Without a playlist there is nothing to step, so the user
                                    // gets an error toast.
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (this.isPlayingThisPlaylist()) {
                                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                                } else {
                                    if (this.playlist != null) {
                                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                        this.getString(R.string.audio_shuffle_is_on);
                                    } else {
                                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                        this.getString(R.string.audio_shuffle_is_off);
                                    }
                                } else {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, each with a toast naming the new mode; the OFF case
                                    // falls into default, which only breaks.
                                    if (id == R.id.indicator_repeat) {
                                        switch (this.getRepeatMode()) {
                                            case OFF:
                                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                            default:
                                                break;
                                            case ALL_TRACKS:
                                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                                break;
                                            case ONE_TRACK:
                                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the row context menu: the item id is the track index and the group id selects the
     * action, with 1 to 3 starting the permission chain for setting a sound and 4, 6 and 11 to 19
     * acting on the track. Items with id -1 or an unknown group go to the base class. Only
     * download-and-play (11) and play (14, 15) log a Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logPlay = false;

        switch (item.getGroupId()) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (this.ringtoneEnabled) {
                    // From API level M on, writing system settings must be granted first; once it
                    // is, onActivityResult continues with the storage check for the same track.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    // toast and share are filled exclusively: a missing playlist or item yields an
                    // error toast, otherwise a plain-text ACTION_SEND intent carrying the track
                    // label.
                    int toast = 0;
                    Intent share = null;

                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            String text = this.buildTrackLabel(track);

                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toast = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toast = R.string.error_no_playlist;
                    }

                    if (toast != 0) {
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            }
            // Shows the progress dialog, and onPrepareDialog starts fetching info for
            // pendingItem.
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();

                        this.pendingItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download the track, then play it once cached
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() keep the two
                        // PendingIntents distinct, because the system matches PendingIntents by
                        // intent and request code without comparing extras.
                        int playId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        // The play intent carries the track index, player type 1, the playlist id
                        // and the manager's action prefix, plus the title when there is one.
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135220_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }

                        // A nested PendingIntent lets the play intent also carry the playlist
                        // manager's load of Audio135220_playlist.json.
                        Intent loadIntent = Audio135220_PlaylistManager.createLoadIntent(this, "Audio135220_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // The play intent is wrapped for the cache service as this download's
                        // autoplay action; with no bound cache service the same request goes out
                        // as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
                        PendingIntent pending = PendingIntent.getService(this, playId, playIntent, 0);
                        // A null PendingIntent shows an error toast instead of starting any
                        // download.
                        if (pending != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pending);
                                this.startService(cacheIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues the download without autoplay, by direct call when the cache service is bound
            // or by a DOWNLOAD intent with AUTOPLAY false otherwise; live streams and
            // non-cacheable tracks are skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(track.uri);
                        } else {
                            Intent svcIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", track.uri);
                            svcIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            this.startService(svcIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the selected row through playTrack.
                this.playTrack(index);
                logPlay = true;
                break;
            }
            case 16: {
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds; autoplay is switched off before the command is sent.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Rewind the track to its start
                if (this.audioService != null && this.playlist != null) {
                    // reset records whether any progress was cleared, so the list is redrawn only
                    // then. The service's current track is also seeked to 0; other rows only have
                    // their cached progress set to 0, and that needs a bound cache service.
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to AudioCacheService carrying the URI.
            case 19: {
                if (this.playlist == null) {
                    break;
                }

                AudioItem track = this.playlist.getItem(index);
                if (track == null) {
                    break;
                }

                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(track.uri);
                    break;
                }

                Intent svcIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                svcIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", track.uri);
                this.startService(svcIntent);
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        if (logPlay) {
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio135220");
        }

        // Every handled group consumes the event, even when its feature flag or a null check made
        // it do nothing.
        return true;
    }

    /**
     * Sets up the list, restores dialog and status state, reads the AutoPlayTrack extra and then
     * gets a playlist: a busy playlist manager is left to finish and report by broadcast, an
     * expandable playlist is loaded from the manager with a max age, and otherwise it is built at
     * once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // True when a track-info fetch was in progress at save time, detected by a saved
        // pendingItem.
        boolean gettingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio135220_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingItem != null;

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status line goes back on screen straight away.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track to auto-play; updateList and the audio connection consume the
            // value and reset it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // A load starts only when the manager isn't already loading or expanding for an earlier
        // instance of this screen.
        if (!Audio135220_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio135220_track_types, R.array.Audio135220_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A day is 24 * 60 * 60 * 1000 = 86,400,000 ms; restoring a track-info dialog or
                // fetch passes 0 instead.
                long maxAgeMilliseconds = (gettingTrackInfo || this.showingTrackInfo) ? 0 : 24L * 60L * 60L * 1000L;
                this.loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the same id, source, modes and class name that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio135220/playlist_589630_617121_135220";
                expander = expander.withResources(this, R.array.Audio135220_track_files, R.array.Audio135220_track_titles,
                        R.array.Audio135220_track_descriptions, R.array.Audio135220_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();

                this.playlist = expander.build();
                this.updateList();
            }
        } else {
            // On a fresh start the expandable flag isn't restored, so it is recomputed here; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio135220_track_types, R.array.Audio135220_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion still running from an earlier instance shows the spinner until its
            // broadcast arrives.
            if (Audio135220_PlaylistManager.isExpanding(this)) {
                this.startProgress();
            }
        }

        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation at creation; onPause compares against it to tell a rotation apart from leaving
        // the screen.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view that onPrepareDialog fills in; dialog 3 is the
        // indeterminate progress shown while the info is fetched.
        Dialog dialog;

        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cleared on OK and on cancel, so a saved state no longer marks
                                // the dialog as showing.
                                Audio135220.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio135220.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and drops pendingItem; removeDialog(3)
                        // discards the managed dialog instance. With no task running, cancel
                        // leaves everything as is.
                        if (Audio135220.this.trackInfoTask != null) {
                            Audio135220.this.trackInfoTask.cancel(true);
                            Audio135220.this.trackInfoTask = null;
                            Audio135220.this.pendingItem = null;
                            Audio135220.this.removeDialog(3);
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
        boolean result;

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is shown as an action with its icon only when shareAsAction is set;
        // otherwise it is removed from the menu.
        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem exists only when a refresh action is wanted; a spinner requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
        // next onPause, so a configuration change keeps playing while a real finish stops
        // playback.
        if (this.audioService != null && !this.retainingInstance) {
            if (this.audioService.isPlaying()) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        // References held by the activity are dropped; the info task was cancelled just above.
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This screen always answers the current-track action with a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so updateList can scroll back once the expanded
                // playlist arrives.
                this.saveListIndex();
                this.expandPlaylist();

                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio135220");
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";

                // The service's now-playing text is preferred unless it is empty or the no_track
                // placeholder; remote tracks add their URI after a space.
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppNames.getName(this, this.appNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);

                this.startActivity(share);
                break;
            }
            // Shuffle items leave handled false, so they go on to the base class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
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

        // If still playing and the rotation matches the one from onCreate, the pause isn't a
        // rotation, so playback stops.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();

                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        // The list position is saved on every pause; retainingInstance is cleared so a later
        // onDestroy counts as final unless onRetainCustomNonConfigurationInstance sets it again.
        this.saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the track* fields; each optional section (artist, album, year,
        // shoutcast, description) shows its heading, divider and text only when its value is
        // non-empty and is set to GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView;

                titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // The title row is never hidden; an empty title shows track_has_no_title
                    // instead.
                    titleView.setText((this.trackTitle != null && this.trackTitle.length() > 0) ? this.trackTitle : this.getString(R.string.track_has_no_title));
                }

                View headingView;
                View lineView;

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                titleView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(this.trackArtist);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                titleView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(this.trackAlbum);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                titleView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(this.trackYear);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                titleView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(this.trackShoutcast);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                titleView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(this.trackDescription);
                        titleView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset applies after the new description
                            // text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio135220.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pendingItem, such as after recreation with no fetch pending, posts
            // Audio135220TrackInfoErrorRunnable instead of fetching.
            final AudioItem track = this.pendingItem;
            if (track != null) {
                // Live streams fetch server info with StreamInfoTask2 unless this URI equals
                // lastBadHtml, in which case empty info is shown without a fetch.
                if (track.type.isLiveStream()) {
                    if (this.isNewHtml(track.uri)) {
                        this.pendingItem = track;
                        Audio135220TrackDownloadListener listener = new Audio135220TrackDownloadListener(this, track);

                        StreamInfoTask2 task2 = new StreamInfoTask2(listener);
                        this.trackInfoTask = task2;
                        task2.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    // Other tracks read their tags: assets through AssetInfoTask on an asset file
                    // descriptor, everything else through StreamInfoTask with the URI.
                    this.pendingItem = track;

                    Audio135220TrackInfoListener listener = new Audio135220TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = infoTask;
                        try {
                            String filePath = track.uri;
                            // Asset paths are relative to the playlist folder, e.g. folder sounds
                            // and URI a.mp3 open sounds/a.mp3; a null or empty folder leaves the
                            // URI as is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset can't be opened the fetch is abandoned and
                            // ShowInfoRunnable is posted for the track instead.
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Audio135220ShowInfoRunnable(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    }
                }

            } else {
                if (this.handler != null) {
                    this.handler.post(new Audio135220TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry matching the current mode; OFF and any other mode check
        // repeat_mode_off.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(resId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Result of the storage-permission request. On a grant the stored track becomes ringtone
        // (1), notification (2) or alarm (4) sound, the values of RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM; a denial does nothing. Either way the pending request
        // is cleared afterwards.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.permissionTrackIndex, 1);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.permissionTrackIndex, 2);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status runs expansion
        // again, SAVED reloads the file with a one-day max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio135220_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(24 * 60 * 60 * 1000L);
                }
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
        // Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null, so onCreate can treat its presence as a fetch in progress.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // serviceStarted prevents a second bindService while the first bind's callback hasn't
        // arrived; both flags are cleared in onStop after unbinding.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            // BIND_AUTO_CREATE creates SoundboardService if needed; audioConnection then receives
            // it.
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so one start registers it once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager isn't already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio135220_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int defaultBackgroundColor) {
        // A backgroundColor of -1 leaves toolbarColor unchanged.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user action stops playback unless the activity is being recreated
        // for a configuration change.
        if (this.audioService != null && !this.retainingInstance) {
            if (this.audioService.isPlaying()) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Makes trackIndex current on the local playlist, then plays it through the service if the
     * adapter has a track there and the service is bound; without a service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);

            // The PLAY intent also serves as the bind intent below when the connection was lost.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Cleared so the title view is looked up again the next time status text is shown.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound after checking
     * in turn: external storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone radio. Each failing check shows its own toast and stops.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                } else {
                    track = null;
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Item, playlist folder and sound type travel to SetRingtoneService as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 4 to alarm_sound, 1 to ringtone and 2 to notification_sound; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Before API level M no runtime grant is needed to write settings, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Stores the request before asking, so the dialog listeners and onRequestPermissionsResult can
     * read it back. With storage already granted the sound is set at once and the request cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;

        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
        // Any result other than PERMISSION_GRANTED needs a runtime request, with an explanation
        // dialog first if the platform asks for one.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one
                        // (DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE); only OK goes on
                        // to the system request, using the stored request code.
                        switch (which) {
                            case -2:
                                Audio135220.this.permissionRequestCode = -1;
                                Audio135220.this.permissionTrackIndex = -1;
                                break;

                            case -1:
                                ActivityCompat.requestPermissions(Audio135220.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                        Audio135220.this.permissionRequestCode);
                                break;

                            default:
                                Audio135220.this.permissionRequestCode = -1;
                                Audio135220.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio135220.this.permissionRequestCode = -1;
                        Audio135220.this.permissionTrackIndex = -1;
                    }
                };

                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map onto RingtoneManager types: ringtone, notification and alarm.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The granted path ends here, so the pending request is cleared.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks through a confirmation dialog for write-settings access; OK opens the system screen for
     * this package, and onActivityResult continues the chain with REQUEST_APP_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = itemIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio135220.this.permissionRequestCode = -1;
                        Audio135220.this.permissionTrackIndex = -1;
                        break;

                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio135220.this.startActivityForResult(intent, Audio135220.REQUEST_APP_SETTINGS);
                        break;

                    default:
                        Audio135220.this.permissionRequestCode = -1;
                        Audio135220.this.permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio135220.this.permissionRequestCode = -1;
                Audio135220.this.permissionTrackIndex = -1;
            }
        };

        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Publishes the playlist in the manager's static current-playlist slot before starting the
     * SAVE action, which names Audio135220_playlist.json as the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.action.SAVE", null, this, Audio135220_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135220_playlist.json");
        Audio135220_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to LOAD the playlist file, passing how old a saved copy may be;
     * PlaylistManagerReceiver handles the LOADED, NOT_LOADED and ERROR broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.action.LOAD", null, this, Audio135220_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135220_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * One click listener serves both buttons and tells them apart by which; dismissing the dialog
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with fetched info or TrackInfo2.empty(). It clears the task and pending item at once,
     * then on the handler's thread closes the progress dialog, fills the track* fields and shows
     * dialog 2. Without a handler nothing is shown.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio135220.this.removeDialog(3);

                    String extraInfo = "";
                    // Empty info is recognised by identity with TrackInfo2.empty(); then only the
                    // track title is used and the stats section stays empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio135220.this.trackTitle = track.title;
                    } else {
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A song title from the stream goes below the track title after a
                            // blank line made from two line separators.
                            Audio135220.this.trackTitle = track.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio135220.this.trackTitle = track.title;
                        }

                        // Stream stats become one line each: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate.
                        extraInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    Audio135220.this.trackShoutcast = extraInfo;
                    // Artist, album and year are blanked so the dialog hides those sections.
                    Audio135220.this.trackArtist = "";
                    Audio135220.this.trackAlbum = "";
                    Audio135220.this.trackYear = "";
                    Audio135220.this.trackDescription = track.description;
                    Audio135220.this.trackInfoScrollY = 0;
                    Audio135220.this.showingTrackInfo = true;

                    Audio135220.this.showDialog(2);
                    Audio135220.this.isNewHtml(track.uri);
                }
            });
        }

    }

    /**
     * Starts the manager's EXPAND action and turns on the refresh spinner. The expander built here
     * carries only id, source, modes and class name and is published as the manager's current
     * playlist, while the four resource array ids travel as extras. PlaylistManagerReceiver stops
     * the spinner on the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio135220_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio135220/playlist_589630_617121_135220";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();

        Playlist playlist = expander.build();
        Audio135220_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135220_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135220_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135220_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135220_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135220_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startProgress();
    }

    /**
     * Stores the first fully visible row in this activity's private preferences under listIndex;
     * NO_POSITION (-1), as with an empty list, is stored as 0. updateList scrolls back to it.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // commit writes synchronously, so the value is stored before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the title line, looking the view up
     * once and caching it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void startProgress() {
        // With the refresh action present its action view is expanded as the spinner and the
        // deferred flag cleared.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            // The refresh action is not created yet; start once the menu exists
            this.progressWhenReady = true;
        }
    }

    /**
     * Hands newPlaylist to the audio service while keeping playback continuity. When the service's
     * old playlist doesn't match this.playlist but is the same playlist, the current index is
     * carried over: the old index if its item is still the service's current item, otherwise the
     * service's item is looked up in the new list by identity and then by URI.
     */
    private void updateAudioService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(this.playlist)) {
                    // A service holding a different playlist keeps it; neither the index nor the
                    // service's playlist is changed.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = oldPlaylist.getCurrentIndex();
                    // Example: old index 3, but the service is playing an item found at index 5 of
                    // the new list, so 5 becomes current; an item not found gives -1, which
                    // isValidIndex rejects, leaving the new list's own index.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem svcTrack = this.audioService.getCurrentItem();
                        if (svcTrack != null) {
                            index = newPlaylist.indexOf(svcTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback position is copied onto the new playlist whenever the
                // service had an old playlist.
                newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Shows this.playlist in the list, creating the PlaylistAdapter on first use and swapping its
     * playlist afterwards, scrolls to the saved listIndex and then runs any pending auto-play.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio135220));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // AutoPlayTrack from the launch intent plays only if the service is stopped, or
                // paused on another playlist, so this playlist's own paused track isn't
                // interrupted; the request is consumed either way.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the saved mode from the SoundBoardActivity preferences, defaulting to OFF; the
     * playlist and then the service are consulted only when no preferences object is available.
     * valueOf throws for a stored name that isn't a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Resolves to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE, where getRepeatMode reads it back; a non-empty statusText is shown in the
     * shared statusToast, and the menu path passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0 && statusText != null && statusText.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(statusText);
                this.statusToast.show();
            }
        }
    }

    /**
     * On connect, takes the cache service from the ServiceBinder's reference, selects the shared
     * audio_cache.dat and then calls mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio135220.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio135220.this.cacheBound = true;
            Audio135220.this.audioCacheService.selectCache("audio_cache.dat");
            Audio135220.this.audioCacheService.mergeAndDelete("Audio135220_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and the loader; audioCacheService keeps its last
            // value.
            Audio135220.this.cacheBound = false;
            Audio135220.this.cacheLoader = null;
        }
    };

    /**
     * On connect, takes the service from the ServiceBinder's reference. A service with no playlist
     * or an empty one gets this screen's playlist; one already holding the same playlist is
     * adopted instead, so the screen shows the service's instance with its current index, and the
     * adapter is repointed. Any pending auto-play then runs now that the service exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio135220.this.serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last reference until onDestroy.
            Audio135220.this.serviceBound = false;
        }

    };

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoader cacheLoader;
    protected RecyclerView recyclerView;
    /**
     * Set when a spinner is requested before the refresh action exists; onCreateOptionsMenu starts
     * it and hideRefreshProgress cancels it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps a refresh action; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * serviceBound follows the connection callbacks; serviceStarted marks a bind already
     * requested.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * Feature switches for the context-menu entries, set in the constructor.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareAsAction;
    private boolean shareEnabled;
    /**
     * True while the track-info dialog is open; saved and restored together with the dialog's
     * fields.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    private boolean autoPlayPending;
    private Playlist playlist;
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; non-null means dialog 3's fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * URI compared by isNewHtml; volatile, so a write from any thread is visible to its reads.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no auto-play request.
     */
    private int autoPlayTrack = -1;
    /**
     * Texts shown in dialog 2, filled by showTrackInfo and saved across recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackDescription;
    String trackShoutcast;
    String trackTitle;
    String trackYear;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created in the constructor, so it posts to the thread that created the activity.
     */
    private final Handler handler;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Audio135220.AudioServiceReceiver audioServiceReceiver;
    private Audio135220.SetRingtoneReceiver setRingtoneReceiver;
    private Audio135220.PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio135220.CacheSyncTask cacheSyncTask;
    private boolean blinkVisible;
    private TextView trackTitleView;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Sets feature defaults: alarm, notification and ringtone entries on, sharing off both in the
     * context menu and as a toolbar action. It also builds the blink and progress runnables, which
     * reach the activity's views through Audio135220.this.
     */
    public Audio135220() {
        super();
        this.alarmEnabled = true;
        this.notificationEnabled = true;
        this.ringtoneEnabled = true;
        this.shareEnabled = false;
        this.shareAsAction = false;
        this.autoPlayPending = false;

        this.handler = new Handler();
        // Each run flips the elapsed-time view between visible and invisible; it does nothing
        // until that view has been found.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio135220.this.timeCurrentView != null) {
                    Audio135220.this.timeCurrentView.setVisibility(Audio135220.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio135220.this.blinkVisible = !Audio135220.this.blinkVisible;
                }
            }
        });
        // Copies the service's current position to the seek bar and elapsed-time text, showing
        // 0:00 when the position is -1, and reschedules itself on the seek bar after 1000 ms while
        // the service is playing, so the loop stops once playback does. Without a seek bar it
        // returns without rescheduling.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio135220.this.audioService != null) {
                    if (Audio135220.this.seekBar == null) {
                        return;
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        Audio135220.this.seekBar.setProgress(progress);
                        if (Audio135220.this.timeCurrentView == null) {
                            Audio135220.this.timeCurrentView = (TextView) Audio135220.this.findViewById(R.id.time_current);
                        }
                        if (Audio135220.this.timeCurrentView != null) {
                            Audio135220.this.timeCurrentView.setText(TimeFormatter.format(progress));
                        }
                    } else {
                        Audio135220.this.seekBar.setProgress(progress);
                        if (Audio135220.this.timeCurrentView == null) {
                            Audio135220.this.timeCurrentView = (TextView) Audio135220.this.findViewById(R.id.time_current);
                        }

                        if (Audio135220.this.timeCurrentView != null) {
                            Audio135220.this.timeCurrentView.setText("0:00");
                        }
                    }

                    if (Audio135220.this.audioService.isPlaying()) {
                        Audio135220.this.seekBar.postDelayed(Audio135220.this.progressUpdater, 1000L);
                    }
                }
            }
        };

    }
}
