/*
 * Shows one soundboard playlist as a RecyclerView list, where the user plays, pauses, steps and
 * repeats tracks, shares them, and sets a track as ringtone, notification or alarm sound. Playback
 * runs in a bound AudioService: the activity sends it commands as service intents and learns of
 * state, position and errors through local broadcasts handled by the inner receivers. A playlist
 * that is not expandable is built at once from resource arrays; an expandable one is loaded,
 * expanded and saved by Audio138952_PlaylistManager, which hands the result back through its
 * static current playlist plus a broadcast. onStart binds the service and registers the receivers,
 * and onStop saves, cancels and unregisters, so the receivers run only while the activity is
 * started. Track details are fetched by async tasks behind a progress dialog and then shown in a
 * second dialog whose fields are kept in the saved instance state.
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

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;
import com.lorvaza.sfxclashroyale.Playlist.AdvanceReason;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistSource;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio138952 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstLaunch = true;

    /**
     * Handles playback broadcasts from the audio service. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started and can touch views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each action is dropped unless the service is playing this screen's playlist, so
            // broadcasts about some other playlist never move this seek bar or redraw this list.
            if (!isPlaylistPlaying())
                return;

            // A state change can alter the indicator on any row, not just one, so the whole
            // adapter is told its data changed rather than a single position.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                // Update list of items
                RecyclerView.Adapter customAdapter = recyclerView.getAdapter();
                if (customAdapter != null)
                    customAdapter.notifyDataSetChanged();
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar reference is looked up lazily because onStop clears it, so the
                // first position broadcast after a restart finds the view again.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    // Use seek position to update seek bar and current time if position changed.
                    int currentSeekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);
                    setTimeText(formatTime(currentSeekPosition));
                }
                else
                {
                    // With no seek bar in the layout the broadcast's position is not used, and
                    // updateProgress is called instead.
                    updateProgress();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showNowPlayingText();
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
            {
                // A null message is ignored; otherwise showStatusText both displays it and stores
                // it in statusText, so onSaveInstanceState carries it across recreation.
                String error = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (error != null)
                    showStatusText(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();
        }
    }

    /**
     * Listens for the outcome of SetRingtoneService requests started by setAsSound; it is
     * registered and unregistered together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
     * LOADED and EXPANDED both adopt the manager's static current playlist, NOT_LOADED falls back
     * to expanding from resources, and ERROR decodes a status name.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so the service's playlist is compared
                // with the old one; a service holding no playlist at all counts as current, so it
                // receives the loaded one.
                boolean isCurrentPlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Read from preferences before the swap and copied onto the loaded playlist, so
                // the stored repeat setting wins over whatever mode the saved file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio138952_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at p here; this hands p to the service, first
                    // carrying over the service's current index and playback position when both
                    // describe the same playlist.
                    setPlaylistFromBroadcast(playlist);
                    refreshAdapter();
                    // Writes the adopted playlist, with the modes just applied, back through the
                    // manager to Audio138952_playlist.json and republishes it as the manager's
                    // current playlist.
                    savePlaylist();

                    // When the service was playing the previous copy of this playlist, or nothing,
                    // it is pointed at the new object so later commands and broadcasts refer to
                    // the same instance this screen holds.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    showTrackTitle();
                    updateProgress();
                    isCachingEnabled();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist came back, so the list is rebuilt from the resource
                // arrays; expandPlaylist asks the manager to save after expanding, so the next
                // load can find a file.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the LOADED branch, except nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isCurrentPlaylist = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio138952_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromBroadcast(playlist);
                    refreshAdapter();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isCachingEnabled();
                }
                // Runs whether or not a playlist came back, so the refresh progress started by
                // expandPlaylist is stopped in both cases.
                hideRefreshAction();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for any name that is not a constant of that enum.
                String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            // Only an expansion failure has a visible effect: it stops the refresh
                            // progress that expandPlaylist started.
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with the player's
     * state, on a background thread. It returns true when any record was changed so onPostExecute
     * can redraw the list. The activity field is dereferenced in doInBackground, so it has to be
     * set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio138952 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // With no playlist or no cache service there is nothing to reconcile, and the task
            // reports no change.
            if (activity.playlist == null)
            {
            }
            else if (activity.cacheService == null)
            {
            }
            else
            {
                boolean itemChanged = false;
                // networkAvailable gates every file-existence test below: when it is false, exists
                // is false for each item regardless of what is on disk.
                boolean networkAvailable = NetworkState.isWifi();
                boolean wifiOnly = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // The current item is only meaningful when the service plays this playlist;
                    // otherwise an empty item is used and the current-item branches below are
                    // skipped because isCurrentPlaylist is false.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i=0; i<n; i++)
                    {
                        // Checked on every item so that cancel(true) from onStop ends the loop
                        // early; the returned flag then covers only the items already visited.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Cancel downloads that have been started but not completed and are not playing
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A saved item whose file cannot be confirmed loses its saved
                                // flag; a DOWNLOADED but unsaved item becomes saved if its file
                                // exists, or drops back to NONE if not, and both outcomes count as
                                // a change.
                                if (cacheItem.saved)
                                {
                                    // Check if we're online, and if so, if the cached file exists in the filesystem
                                    boolean exists = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if (!exists)
                                    {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Check if we're online, and if so, if the cached file exists in the filesystem
                                    boolean exists = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if (exists)
                                    {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                // A QUEUED item is queued again only when it is cacheable and not
                                // a live stream, since live streams cannot be downloaded to a
                                // file.
                                if (wifiOnly && cacheState == CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // Fix up the state of the current item to match the state of the player
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.cacheService.setItemStatus(fromUri, isStreaming ? CacheState.STREAMING : CacheState.PLAYING);
                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }

                }
                else
                {
                    // Audio service not present
                    int n = activity.playlist.size();
                    for (int i=0; i<n; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            // Cancel downloads that have been started but not completed
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.saved)
                                {
                                    // Check if we're online, and if so, if the cached file exists in the filesystem
                                    boolean exists = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if (!exists)
                                    {
                                        activity.cacheService.setItemSaved(fromUri, false);
                                        itemChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Check if we're online, and if so, if the cached file exists in the filesystem
                                    boolean exists = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                    if (exists)
                                    {
                                        activity.cacheService.setItemSaved(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(fromUri, CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                return itemChanged;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean itemChanged)
        {
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled task or an unchanged result leaves the list alone.
            if (isCancelled())
            {
            }
            else if (itemChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter customAdapter = activity.recyclerView.getAdapter();
                    if (customAdapter != null)
                        customAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * -1 means no app name has been chosen; onCreate replaces it with AppNames' default index,
     * which the share text uses when nothing better describes the track.
     */
    int appNameId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The playlist this screen shows. It stays null until built in onCreate or adopted from a
     * manager broadcast, and it may be replaced by the service's own instance when the two are the
     * same playlist.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; the strings below hold the
     * dialog's content so it can be rebuilt after recreation from the saved instance state.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * When true, the next service connection or adapter refresh starts track 0; onCreate sets it
     * to false and each consumer clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change apart from really leaving and keep the audio
     * playing.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still pending; onStop
     * clears both flags after unbinding.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * On connection the service instance is taken from the binder's serviceRef, and the screen's
     * playlist is reconciled with the one the service holds before any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
             audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
             serviceBound = true;
             updateProgress();

            // Ensure that the playlist we are holding matches the one in the service but only if it contains something
            // Otherwise, make sure we are playing the same one as the service.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list;
                // otherwise, when both describe the same playlist, the service's instance is
                // adopted so index and position are shared.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // isCachingEnabled returns false, so auto-play is switched off here.
                    audioService.setAutoPlay(isCachingEnabled());
                }
                else
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isCurrentPlaylist)
                    {
                        // Same playlist. Replace ours with the one from the service
                        playlist = servicePlaylist;

                        audioService.playerType = 1;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        // Update the adapter backing the recyclerView
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);

                    }
                }

                isCachingEnabled();

                // A track requested through the AutoPlayTrack intent extra takes precedence over
                // autoPlayFirst; both are cleared so a later reconnect does not start playback
                // again. This only runs when a playlist exists, so a request made before loading
                // finishes is left to refreshAdapter.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
             // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
             // to null.
             serviceBound = false;
        }
    };


    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * On connection the shared cache file is selected first, so the merge of the older
     * per-activity file has the shared cache as its target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");

            // Merge any data from the old per-activity cache file into the shared one
            cacheService.mergeAndDelete("Audio138952_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Dropping the service also drops any pending playlist task.
            pendingPlaylistTask = null;
            isCachingEnabled();
        }
    };


    /**
     * Each tick shows or hides the current-time view and then flips blinkOn, so ticks alternate;
     * starting from false, the first tick hides the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * pendingItem is the track whose details are being fetched. It is saved as a parcelable so
     * that, after recreation, onCreate treats it as an open info request and onPrepareDialog
     * starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    private PlaylistLoader pendingPlaylistTask;

    /**
     * May be written from StreamInfoTask2's error callback and is read by isNewHtml; a URI equal
     * to this value is not queried again. Volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastBad7Html;

    private int toolbarColor;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Kept so that refresh progress can be expanded and collapsed after the menu is built; it is
     * null while no menu exists or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu acts on it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Last message shown in the track title view; saved and restored so it survives recreation.
     */
    private String statusText;
    private boolean playlistExpandable;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio138952_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker whether a parent screen can be reached under the
        // "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes a newly loaded playlist to the service while keeping playback where it was. If the
     * service's playlist does not match but is the same playlist, the current index is carried
     * over: the service's own index when its item is the item actually playing, else p is searched
     * by item and then by URI. For example, service index 3 whose item is not the current one
     * gives -1, and a URI match at 5 makes p's index 5. A different playlist returns early and the
     * service keeps its own.
     */
    private void setPlaylistFromBroadcast(Playlist p)
    {
        if (audioService != null && p != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (servicePlaylist.matches(playlist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(p))
                    {
                        int index = servicePlaylist.getCurrentIndex();
                        if (index != -1)
                        {
                            AudioItem item = servicePlaylist.getItem(index);
                            if (!AudioItem.areSame(item, audioService.getCurrentItem()))
                                index = -1;
                        }

                        // If no index yet, try and find the current item using the URI
                        if (index == -1)
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                index = p.indexOf(currentItem);
                                if (index == -1)
                                    index = p.indexOfUri(currentItem.uri);
                            }
                        }

                        // Finally, found a match?
                        if (p.isValidIndex(index))
                        {
                            // Set the current index on this new playlist
                            p.setCurrentIndex(index);
                        }
                    }
                    else
                    {
                        // Not the same playlist: leave the service's playlist as it is
                        return;
                    }
                }
                // The playback position is copied whenever the service had a playlist, including
                // when the two already matched.
                p.playbackPosition = audioService.getPlaybackPosition();
            }

            // A service holding no playlist receives p directly, without any index or position
            // carried over.
            audioService.setPlaylist(p);
            audioService.playerType = 1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if permission is now granted, the stored
        // action is retried; otherwise the stored request is cleared so it cannot fire later.
        if (requestCode == REQUEST_CODE_CHANGEWRITE )
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    handleSoundAction(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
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
     * Handles the player's buttons. Play, pause and stop send the matching action to the bound
     * service; previous and next either ask the service to move or, when this playlist is not the
     * one playing, only move the list's own cursor and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this screen's playlist before the play intent, so the track
                    // index in the intent refers to this list; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    // Intent to start the audio service
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio138952.this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio138952");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Only when the service plays this list does the player itself move; otherwise
                // only the highlighted row changes and nothing starts playing.
                if (isPlaylistPlaying())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio138952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio138952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode currentRepeatMode = getRepeatMode();

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (currentRepeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Group id is the action type and item id is the track position, both set by
     * onCreateItemContextMenu. An action whose menu is disabled breaks out of the switch and ends
     * in the final return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        // Avoid processing options menu if selection is not from this activity
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case CONTEXT_MENU_TYPE_RINGTONE:
            {
                if (!ringtoneMenuEnabled)
                    break;
                // On Android M and later the write-settings permission is needed first; without it
                // the action and track are stored and the system settings screen is offered, and
                // onActivityResult retries.
                if (canWriteSettings())
                {
                    handleSoundAction(CONTEXT_MENU_TYPE_RINGTONE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(CONTEXT_MENU_TYPE_RINGTONE, itemId);
                }
                return true;
            }

            case CONTEXT_MENU_TYPE_NOTIFICATION:
            {
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings())
                {
                    handleSoundAction(CONTEXT_MENU_TYPE_NOTIFICATION, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(CONTEXT_MENU_TYPE_NOTIFICATION, itemId);
                }
                return true;
            }

            case CONTEXT_MENU_TYPE_ALARM:
            {
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings())
                {
                    handleSoundAction(CONTEXT_MENU_TYPE_ALARM, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(CONTEXT_MENU_TYPE_ALARM, itemId);
                }
                return true;
            }

            case CONTEXT_MENU_TYPE_SHARE:
            {
                if (!shareMenuEnabled)
                    break;

                // The share text comes from describeItem, falling back to a "listening to" line
                // with the app name when that text is empty.
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        String text = describeItem(item);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(Audio138952.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio138952.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Live streams and items that cannot be cached are skipped without a message. With the
            // cache service bound the download is queued directly; otherwise a DOWNLOAD intent
            // with auto-play off starts the service.
            case CONTEXT_MENU_TYPE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null &&  item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (cacheService!= null)
                        {
                            cacheService.queueDownload(item.uri);
                        }
                        else
                        {
                            // The request is handled when the service starts
                            Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }

                    }
                }
                return true;
            }
            // Builds a PLAY intent for AudioService carrying the track index, player type,
            // playlist id, manager prefix and title, and wraps it in a PendingIntent that the
            // cache service fires once the download finishes.
            case CONTEXT_MENU_TYPE_DOWNLOAD_THEN_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null &&  item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code; with flags 0 and an equal
                        // intent, Android would otherwise hand back an earlier PendingIntent still
                        // carrying its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // Intent that plays the item once it has been downloaded
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio138952_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        // The load intent for the saved playlist file travels with the play intent
                        // as a second PendingIntent.
                        Intent loadIntent = Audio138952_PlaylistManager.createLoadIntent(this, "Audio138952_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // The request is handled when the service starts
                                Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio138952");
                            return true;
                        }
                        else
                        {
                            Toast.makeText(Audio138952.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_TYPE_CANCEL:
            {
                // Cancelling needs the bound cache service; with none bound the selection is
                // consumed without doing anything.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_TYPE_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            // The request is handled when the service starts
                            Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            // Resets a track to its start. If it is the service's current track, the player seeks
            // to 0 with auto-play off and the stored progress is cleared; otherwise only the
            // stored progress is cleared, which needs the cache service. The list redraws only
            // when something was reset.
            case CONTEXT_MENU_TYPE_SHIFT_PROGRESS:
            {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            String fromUri = playlist.getUri(itemId);
                            cacheService.setItemProgress(fromUri, 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        String fromUri = playlist.getUri(itemId);
                        cacheService.setItemProgress(fromUri, 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter customAdapter = recyclerView.getAdapter();
                        if (customAdapter != null)
                        {
                            customAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_TYPE_PAUSE:
            {
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing; for any other row the selection is consumed
                // with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            }
            case CONTEXT_MENU_TYPE_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            }
            // Play and play-next share one path, which starts the chosen track at once.
            case CONTEXT_MENU_TYPE_PLAY:
            case CONTEXT_MENU_TYPE_PLAY_NEXT:
            {
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio138952");
                return true;
            }
            // The fetch is not started here: storing pendingItem and showing the progress dialog
            // makes onPrepareDialog start it, so the same path also restarts it after the activity
            // is recreated.
            case CONTEXT_MENU_TYPE_VIEW_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        boolean isLiveStream = item.type.isLiveStream();
                        // Don't call showTrackInfo directly.
                        // Always re-trigger via showDialog / onPrepareDialog.
                        pendingItem = item;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio138952_activity_title);

        // Capture the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not alter the RecyclerView's own size, which setHasFixedSize lets
        // it rely on.
        recyclerView.setHasFixedSize(true);

        // Its layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameId == -1)
        {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the track-info dialog state; a pending info fetch also counts as showing track
        // info, which later forces the playlist to be loaded with a zero max age.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is shown again at once in the track title view.
            if (statusText != null)
                showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent if present - do it after restoring the state
        // so that we can override state
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launching intent asked for no particular track; a value of 0 or more is
            // played once the service and playlist are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its file and a fixed one
        // is built here from the four resource arrays; when the manager is busy, the result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio138952_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio138952_track_types,
                    R.array.Audio138952_track_files);
            if (playlistExpandable)
            {
                // Playlist expandable so set flag and attempt to load from file
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the load's maximum file
                // age; it becomes 0 when a track-info dialog is being restored.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || wasShowingTrackInfo)
                    maxAge = 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio138952/playlist_589630_617121_138952";
                expander = expander.withResources(this,
                                                 R.array.Audio138952_track_files,
                                                 R.array.Audio138952_track_titles,
                                                 R.array.Audio138952_track_descriptions,
                                                 R.array.Audio138952_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // A fixed playlist is ready at once, so the adapter can be created straight away.
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // The flags are worked out here only on a fresh start; after recreation they were
            // already restored from the saved state.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio138952_track_types,
                        R.array.Audio138952_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio138952_PlaylistManager.isExpanding(this))
            {
                // An expansion already in progress shows refresh progress, or stores the request
                // until the menu exists.
                showRefreshAction();
            }

            // The playlist is picked up later, when the playlist manager broadcasts that it is ready
        }

        // Control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Save the rotation so that onPause can tell a rotation from leaving the activity
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * -1 until onCreate reads the display; onPause compares the current rotation against it.
     */
    private int displayRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Both the OK button and cancelling clear showingTrackInfo, so the dialog is not
            // reopened after recreation.
            case DIALOG_ID_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface objDialogInterface, int i)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface objDialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and drops pendingItem; removeDialog makes the
                // next showDialog build a fresh dialog instead of reusing this one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface objDialogInterface) {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        int menuId = R.menu.soundboard_list_options_menu;
        inflater.inflate(menuId, menu);

        MenuItem menuItem;
        // With sharing visible the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareActionVisible)
        {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int resId = R.drawable.ic_share_black_24dp;
                    menuItem.setIcon(resId);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if progress was requested before
        // the menu existed, it starts now that the item is available.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask;


    @Override
    protected void onDestroy()
    {
        // Playback is stopped unless the activity is only being recreated for a configuration
        // change.
        if (audioService != null)
        {
            if (!configChanging)
            {
                if (audioService.isPlaying())
                {
                    // Stop the audio
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        // A running info fetch is cancelled and the pending item dropped, so no result arrives for
        // a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // The submenu sets the repeat mode directly and passes a null message, so no toast
                // is shown.
                if (playlist != null)
                {
                    RepeatMode repeat = RepeatMode.OFF;
                    switch (item.getItemId())
                    {
                        case R.id.repeat_mode_single:
                            repeat = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeat = RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first so the refreshed list can reopen at the same
                // row.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio138952");
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Uses the service's now-playing text when the service is active, skipping empty text
            // and the no-track string, and appends the URI of a remote item; for example
            // "listening to" a title followed by " <uri>". Without an active service the current
            // playlist item is described instead.
            case R.id.share:
            {
                String nowPlayingText = "";

                if (audioService != null && audioService.isActive())
                {
                    String artistandTitle = audioService.getNowPlayingText();
                    if (artistandTitle == null)
                        nowPlayingText = "";
                    else
                        nowPlayingText = (artistandTitle.length() == 0 || artistandTitle.equals(getString(R.string.no_track))) ? "" : getString(R.string.listening_to, artistandTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = describeItem(currentItem);
                }

                // When nothing describes the track, the share text names the app instead.
                if (nowPlayingText.length() == 0)
                {
                    int stringResId = R.string.listening_to;
                    nowPlayingText = getString(stringResId, AppNames.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        // Items not handled here go to the base class, and its answer is returned unchanged.
        if (!handled)
        {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null
                && audioService.isPlaying())
        {
            // If the display rotated, leave it playing; otherwise stop.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                // Same rotation as at creation means the screen is being left rather than rotated,
                // so playback stops; for example rotation 0 then 1 keeps playing.
                if (this.displayRotation == rotation)
                {
                    // Stop the audio
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio138952.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        // Saved on every pause so refreshAdapter can scroll back to this row later.
        saveListIndex();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO)
        {
            // Fills the dialog only while it is meant to be showing and its layout exists. The
            // title falls back to a "no title" string; each of the four sections is shown with its
            // text when the value is non-empty and hidden otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // Layout has been created
                String title = getString(R.string.track_has_no_title);
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                {
                    // Has a title
                    title = this.trackInfoTitle;
                }
                TextView label = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (label != null)
                {
                    label.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View rule = this.trackInfoView.findViewById(R.id.artist_line);
                label = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    // Show these labels
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (label != null)
                    {
                        label.setText(this.trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide these labels
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                rule = this.trackInfoView.findViewById(R.id.album_line);
                label = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (label != null)
                    {
                        label.setText(this.trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                rule = this.trackInfoView.findViewById(R.id.year_line);
                label = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (label != null)
                    {
                        label.setText(this.trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (label != null)
                    {
                        label.setText(this.trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                rule = this.trackInfoView.findViewById(R.id.description_line);
                label = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }

                    if (label != null)
                    {
                        label.setText(this.trackInfoDescription);
                        label.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position once layout is done
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable, after layout,
                        // because scrolling before the text is laid out would have no height to
                        // scroll within.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if (label != null)
                    {
                        label.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                // Live streams use StreamInfoTask2 unless the URI equals lastBad7Html, in which
                // case the dialog opens at once with empty info and no query is made.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask2.DownloadListener requester = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                onTrackInfoReady(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(requester);
                        infoTask = streamTask;
                        String[] uris = new String[1];
                        uris[0] = item.uri;
                        streamTask.execute(uris);
                    }
                    else
                    {
                        onTrackInfoReady(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    this.pendingItem = item;
                    // The listener clears the task and pending item at once, then posts the dialog
                    // swap to the handler; missing info leaves artist, album and year empty, and
                    // the title falls back to the item's own title.
                    TrackInfoListener requester = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        String title = info != null ? info.title : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_ID_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through an asset file descriptor, using the playlist
                    // folder as a prefix when one is set; for example folder "sounds" and uri
                    // "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(requester);
                        infoTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String subdir = playlist != null ? playlist.folder : null;
                            if (subdir != null && !"".equals(subdir))
                                filename = subdir + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            AssetFileDescriptor[] uris = new AssetFileDescriptor[1];
                            uris[0] = afd;
                            assetTask.execute(uris);
                        }
                        catch (IOException e)
                        {
                            // A missing asset ends the request: the progress dialog is removed and
                            // the failing URI is shown as the status text.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        showStatusText(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(requester);
                        infoTask = streamTask;
                        String uri = item.uri;
                        String[] uris = new String[1];
                        uris[0] = uri;
                        streamTask.execute(uris);
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and the status text cleared.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            showStatusText("");
                        }
                    });
                }
            }
            return;
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF when the key is missing; valueOf throws for a
     * stored name that is not a RepeatMode. The playlist and service values are used only when no
     * preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        RepeatMode repeatMode = settings != null
                ? RepeatMode.valueOf(settings.getString(REPEAT_MODE, RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null)
        {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : audioService != null
                    ? audioService.getRepeatMode()
                    : RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode()
    {
        // Starts from SEQUENTIAL, so SEQUENTIAL is the result as written.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null
                    ? audioService.getShuffleMode()
                    : ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) when no row is fully visible, which is stored as 0; commit writes
            // synchronously, and refreshAdapter reads the value back.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current repeat mode, so the menu shows the
        // mode last chosen.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                MenuItem item3;
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item3 = subMenu.findItem(resId);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1 to 3 are the context-menu types, because handleSoundAction uses the
            // type as its permission request code; a grant applies the stored track with the
            // matching sound type.
            case CONTEXT_MENU_TYPE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_TYPE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_TYPE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The stored request is cleared for every outcome, so a denied or unrelated result leaves
        // nothing pending.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: a finished expansion is expanded again, and a
        // saved one is reloaded if younger than one day; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            // Check state of loader and expand or reload the playlist
            AdManager.refresh();

            PlaylistStatus status = Audio138952_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylistWithMaxAge(maxAge);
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


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called only when the activity is being recreated for a configuration change, so this
        // flag tells onDestroy not to stop playback.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last known value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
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

    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read on each start, before binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds SoundboardService, passing player type 1; BIND_AUTO_CREATE creates the service if
        // it is not already running, and the result arrives in audioConnection.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so one start-stop cycle registers each receiver exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Audio138952_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling with interruption lets the sync task's per-item isCancelled check end its
        // loop early.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached view references are dropped so the next lookups find the views again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int statusBarColor)
    {
        // -1 means no swatch colour was found, and the previous toolbar colour is kept.
        if (primaryDarkColor != -1)
        {
            this.toolbarColor = primaryDarkColor;
        }
    }


    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through Home or a similar action stops playback, except during a configuration
        // change.
        if (audioService != null && !configChanging)
        {
            if (audioService.isPlaying())
            {
                // Stop the audio
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio138952.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, since they do not refer to a row.
        if(position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138952");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Item id is the row position and group is the action, which onContextItemSelected
        // decodes. The ringtone entry is offered only on devices that have a phone.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasPhoneService())
                menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationMenuEnabled)
                menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmMenuEnabled)
                menu.add(CONTEXT_MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareMenuEnabled)
                menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Tests only whether the service holds this same playlist, not whether audio is actually
     * running.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService != null && playlist != null)
        {
            Playlist playbackPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(playbackPlaylist))
            {
                return true;
            }
        }
        return false;
    }

    private boolean canWriteSettings()
    {
        // Before Android M the write-settings permission is granted at install time, so it always
        // counts as granted there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? true
                : Settings.System.canWrite(this);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; only a device reporting
        // PHONE_TYPE_NONE counts as having none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        boolean ok = true;
        // With the menu item present the progress is shown now and no request is stored; without
        // it the request is stored for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            ok = false;
        }
        // Start the progress once the refresh item exists
        this.startProgressWhenReady = ok;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.SAVE", null, this, Audio138952_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138952_playlist.json");
        // The playlist is published through the manager's static setter before the service is
        // started, so the save request finds this playlist when it runs.
        Audio138952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.LOAD", null, this, Audio138952_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138952_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio138952_PlaylistManager.class);

        // The manager's current playlist is seeded with id, source, modes and class name only; the
        // resource array ids go along as extras for the manager to fill in the tracks.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio138952/playlist_589630_617121_138952";
        expander.source = PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio138952_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138952_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138952_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138952_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138952_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138952_playlist.json");
        // Saving after expansion means the next start can load the file instead of expanding
        // again.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void setRepeatMode(RepeatMode mode, String message)
    {
        // The mode goes to the service, the playlist and the shared preferences, so getRepeatMode
        // returns it on later reads even after restart.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One toast is reused, so rapid taps replace its text instead of queuing several
                // toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }


    /**
     * Stores the action and track first so the permission callbacks can finish it. Without storage
     * permission it either explains the need in a prompt or requests it directly, using the action
     * type as request code; with permission it applies the sound at once and clears the stored
     * request.
     */
    private void handleSoundAction(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Explain why the permission is needed before asking again
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio138952.this, new String[]{permission}, pendingRequestType);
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
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionPrompt(message, okListener, cancelListener);
            }
            else
            {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
        else
        {
            switch (type)
            {
                case CONTEXT_MENU_TYPE_RINGTONE:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_TYPE_NOTIFICATION:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_TYPE_ALARM:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    private void playTrackAt(int index)
    {
        // The playlist index moves even when no service is bound, so the list highlights the
        // chosen row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Playback needs both an adapter item at that index and a bound service; the service gets
        // this playlist with auto-play off before the play intent.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Intent to start the audio service
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Cleared so the next status message looks the title view up again.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind it so later
            // commands have a service reference.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Builds "title (artist, year, album)" from whichever parts are present, then appends the URI
     * for remote items, and wraps it in the "listening to" string. For example, title "Boom" with
     * artist "Crew" and album "Hits" gives "Boom (Crew, Hits)". Without a title only the URI is
     * used.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String artist = item.artist;
            boolean hasArtist = artist != null && artist.length() > 0;

            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;

            String album = item.album;
            boolean hasAlbum = album != null && album.length() > 0;

            description = item.title;
            if (hasArtist || hasYear || hasAlbum)
                description += " (";
            if (hasArtist)
            {
                description += artist;
                description += hasYear ? ", " + year : "";
                description += hasAlbum ? ", " + album : "";
            }
            else if (hasYear)
            {
                description += year;
                description += hasAlbum ? ", " + album : "";
            }
            else if (hasAlbum)
            {
                description += album;
            }
            if (hasArtist || hasYear || hasAlbum)
                description += ")";

            if (item.isRemote())
            {
                if (description.length() > 0)
                    description += " ";
                description += item.uri;
            }
        }
        else
        {
            String uri = item != null ? item.uri : null;
            if (uri != null && uri.length() > 0)
            {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }


    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private static String getEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Needs mounted external storage and a valid playlist index. Live streams cannot be set, and a
     * ringtone cannot be set on a device without a phone; each refusal is shown as a toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist == null)
            {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item == null)
                {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Audio138952.this, msg, Toast.LENGTH_LONG).show();
        }
    }


    static final private String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the write-settings screen; it differs from 1 to 3, which serve as
     * runtime-permission request codes.
     */
    private static final int REQUEST_CODE_CHANGEWRITE = 50;

    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    // Context menu groups; the first three also serve as permission request codes
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TYPE_VIEW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_TYPE_CANCEL = 13;
    private static final int CONTEXT_MENU_TYPE_PLAY = 14;
    private static final int CONTEXT_MENU_TYPE_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_TYPE_PAUSE = 16;
    private static final int CONTEXT_MENU_TYPE_STOP = 17;
    private static final int CONTEXT_MENU_TYPE_SHIFT_PROGRESS = 18;
    private static final int CONTEXT_MENU_TYPE_DELETE = 19;

    // Menus
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;

    // Pending ringtone request, kept while a permission is being requested
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;

    private int emptyMarker = -536870913;
    private int unsetMarker = -536870913;

    private boolean blinkOn = false;
    /**
     * Created at field initialisation on the main thread, so runnables posted to it run on the
     * main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once per second while the service is playing; a position of -1
     * is shown as "0:00", and reposting stops when playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1)
                    {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText(formatTime(currentSeekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText("0:00");
                    }

                    boolean isDonePlaying = !audioService.isPlaying();
                    if (!isDonePlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                updateProgress();
            }
        }
    };

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means no track was requested; onCreate sets it from the launching intent, and the service
     * connection or refreshAdapter clears it once used.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the saved row. A pending track starts only when the service is stopped, or paused on
     * another playlist; for example, a paused service on this same playlist keeps its place.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            // Create the adapter
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio138952));
            }
            else
            {
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to previous position
            // Must call setAdapter first before we can set the layout scroll position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (playlist != null && audioService != null)
            {
                if (autoPlayTrackIndex >= 0)
                {
                    // A specific track intent is waiting
                    Playlist p2 = audioService.getPlaylist();
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(p2);
                    boolean startTrack = (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying));
                    if (startTrack)
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayFirst)
                {
                    Playlist p2 = audioService.getPlaylist();
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(p2);
                    boolean startTrack = (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying));
                    if (startTrack)
                    {
                        playTrackAt(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    private static boolean updateProgress()
    {
        return false;
    }

    private static boolean showNowPlayingText()
    {
        return false;
    }

    private static boolean isCachingEnabled()
    {
        return false;
    }

    private static boolean showTrackTitle()
    {
        return false;
    }

    /**
     * Converts a position into display text through TimeFormatter.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    private void setTimeText(String text)
    {
        // The view is looked up lazily and kept, so a layout without it leaves the text unset.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private boolean isCachedFile(String path)
    {
        // True only with a bound cache service and a non-empty name whose resolved cache path
        // exists on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. Non-empty info adds the song title after a blank
     * line and builds a status block of online state, listeners, peak, maximum and bitrate; empty
     * info keeps the item title and an empty block. Artist, album and year are always empty here.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 info)
    {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty())
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void onTrackInfoReady(final AudioItem audioItem, final TrackInfo2 info)
    {
        // The task state is cleared at once; the dialog swap is posted to the handler so it runs
        // on the main thread even if the result arrives on another one.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionPrompt(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Return true if the given value differs from lastBad7Html.
     */
    private boolean isNewHtml(String html)
    {
        // A null value counts as not new, so no fetch is started for it.
        if (html == null)
            return false;
        String lastHtml = lastBad7Html;
        return !html.equals(lastHtml);
    }


    private void showStatusText(String message)
    {
        // The message is stored even when the view cannot be found, so it is still saved and
        // restored.
        this.statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; the
     * result returns to onActivityResult with REQUEST_CODE_CHANGEWRITE, while declining or
     * cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, REQUEST_CODE_CHANGEWRITE);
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
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionPrompt(message, okListener, cancelListener);
    }

}
