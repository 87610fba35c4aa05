/*
 * Shows a soundboard: a list of audio tracks in a RecyclerView that the user taps to play through
 * a bound audio service, with a long-press menu to set a track as ringtone, notification or alarm
 * sound, share it, or manage its cached download. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio141683_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist field, an adapter update
 * and a service sync. When the service plays this playlist, the activity and the service share one
 * Playlist object, and AudioServiceReceiver reacts only while that holds. onStart binds the
 * service and registers the receivers, onStop undoes both, and playback stops when the user leaves
 * the screen unless the activity is only being recreated for a rotation or configuration change.
 * The ringtone permission steps keep the requested type and track in fields so the result
 * callbacks can finish the job.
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
 * The activity is its own click listener for the player buttons and the adapter's item-click and
 * context-menu listener, which is why refreshList passes this three times to PlaylistAdapter.
 */
public class Audio141683 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
        
    }

    /**
     * Receives local broadcasts from the audio service. onStart registers it for the five actions
     * tested below, and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist the service is playing are ignored, so this list
            // and its seek bar never show another screen's tracks.
            if(!isPlayingOurPlaylist())
                return;
            if("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change can move the playing marker to another row, so every row is
                // rebound rather than just one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar and time label are looked up lazily and cached. onStop clears the
                // seek bar cache so that a recreated layout's views are found again.
                if(seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, which puts the bar at its start
                    // and formats the label from zero.
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if(currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if(currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                } else
                {
                    updateControls();
                }
            } else
            if("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                updateNowPlaying();
            } else
            if(!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
            {
                // TRACK_CHANGED takes no action. Any other action reaching this test is checked
                // for ERROR.
                if("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
                {
                    // The service's error text replaces the title line and is stored in
                    // statusText, so onSaveInstanceState carries it across recreation.
                    String error_message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                    if(error_message != null)
                        setStatusText(error_message);
                }
            }
        }
    }
    
    /**
     * Handles results from Audio141683_PlaylistManager. A finished load or expansion swaps in the
     * manager's current playlist, a missing saved playlist triggers expansion from resources, and
     * errors only matter for hiding the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean play_service_playlist = false;

            if("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be decided before playlist is reassigned below, because it compares the
                // service's playlist with the old one. It is true when the service holds no
                // playlist or holds ours, and only then is the new playlist handed to the service.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    play_service_playlist = true;
                // The current repeat and shuffle choices are read first and copied onto the loaded
                // playlist, so a reload never changes what the user picked.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager keeps its result in a static slot. When it is null the message
                // changes nothing.
                Playlist pl = Audio141683_PlaylistManager.getCurrentPlaylist();
                if(pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // When the service already plays this playlist, syncServicePlaylist carries
                    // the service's current track and playback position over to the new instance.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Sends the loaded playlist back to the manager to be saved, now carrying the
                    // repeat and shuffle values just applied.
                    savePlaylist();
                    if(play_service_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        // Each time this activity hands the service a playlist it also sets
                        // playerType to 1, the same value sent as PLAYER_TYPE with its play
                        // requests.
                        audioService.playerType = 1;
                    }
                    updatePlaylistViews();
                    updateControls();
                    isCacheEnabled();
                }
            } else
            if("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else
            if("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same ordering rule as for PLAYLIST_LOADED: this is decided before playlist is
                // reassigned.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    play_service_playlist = true;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio141683_PlaylistManager.getCurrentPlaylist();
                if(pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    // Unlike the loaded case, no save is sent here, because expandPlaylist asked
                    // the manager to save after expanding.
                    refreshList();
                    if(play_service_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isCacheEnabled();
                }
                // Runs even when the manager produced no playlist, so the spinner is hidden
                // whenever an expansion ends.
                hideRefreshAction();
            } else
            if("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // A finished save needs no change on screen.
                return;
            } else
            if("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status_string = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if(status_string != null)
                    switch(PlaylistStatus.valueOf(status_string))
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;

                    // Only a failed expansion has a running spinner to stop. Load and save
                    // failures leave the screen as it is.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
        }
    }
    
    /**
     * Reconciles the cache service's per-item state with the files on disk and with what the audio
     * service is playing, off the main thread. doInBackground returns whether any item changed,
     * and onPostExecute then rebinds the list. activity must be set before execute, because every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed = false;
            // Needs both a playlist and a bound cache service. Otherwise the task reports no
            // change.
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // A cached file counts as downloaded only when NetworkState.isWifi() is true,
                // its file name is non-empty and the file exists. Otherwise saved items are marked
                // unsaved and DOWNLOADED items are reset to NONE.
                boolean mobile = NetworkState.isWifi();
                // Connectivity only decides whether QUEUED items are handed back to the download
                // queue.
                boolean connected = NetworkState.isConnected();
                if(activity.audioService != null)
                {
                    // item_is_playing below only matters while this is true, because both places
                    // that use it also test playing_our_playlist.
                    boolean playing_our_playlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playlist_item;
                    if(playing_our_playlist)
                        playlist_item = activity.audioService.getCurrentItem();
                    else
                        playlist_item = AudioItem.empty();
                    int nitems = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) in onStop ends a
                    // long sync early.
                    for(int n = 0; n < nitems && !isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean item_is_playing = item.isSameAs(playlist_item);
                        // Items the cache service has never seen have no cache state and only get
                        // the play-state update further down.
                        if(activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cache_item = activity.audioCacheService.getCacheItem(uri);
                            // A saved item whose file has gone loses its saved flag.
                            if(cache_item.saved)
                            {
                                boolean downloaded = false;
                                if(mobile && activity.audioCacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cache_item.fileName))).exists())
                                    downloaded = true;
                                if(!downloaded)
                                {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cache_item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unsaved DOWNLOADED item becomes saved if its file is there,
                                // or is reset to NONE if not. Either way its row changes.
                                boolean downloaded = false;
                                if(mobile && activity.audioCacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cache_item.fileName))).exists())
                                    downloaded = true;
                                if(downloaded)
                                    activity.audioCacheService.setItemSaved(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cache_item.state;
                            // A QUEUED item is queued again only while connected, and only if it
                            // can be cached and is not a live stream.
                            if(connected && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            } else
                            if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing_our_playlist || !item_is_playing))
                            {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is set to STOPPED.
                                // Example: the service moved from track 2 to track 3, so track 2
                                // no longer shows as playing.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item then gets its live state. A current item that
                        // is neither playing nor paused is left as it is.
                        if(playing_our_playlist && item_is_playing)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else
                            if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else
                {
                    // Without an audio service only the file checks run, and play states stay as
                    // they are.
                    int nitems = activity.playlist.size();
                    for(int n = 0; n < nitems && !isCancelled(); n++)
                    {
                        AudioItem item = activity.playlist.getItem(n);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cache_item = activity.audioCacheService.getCacheItem(uri);
                            if(cache_item.saved)
                            {
                                boolean downloaded = false;
                                if(mobile && activity.audioCacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cache_item.fileName))).exists())
                                    downloaded = true;
                                // Same rule as above: a saved item whose file still exists needs
                                // no change.
                                if(downloaded)
                                    continue;
                                activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            } else
                            if(cache_item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean downloaded = false;
                                if(mobile && activity.audioCacheService != null && cache_item.fileName != null && cache_item.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cache_item.fileName))).exists())
                                    downloaded = true;
                                if(downloaded)
                                    activity.audioCacheService.setItemSaved(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }

                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed because this raw AsyncTask passes its result as Object. onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
        	// The cast relies on doInBackground always returning a Boolean.
        	Boolean boolean_result = (Boolean)obj;
        	if(isCancelled())
        		return;
        	// The list is rebound only when something changed, which avoids a full refresh after
        	// every sync.
        	if(boolean_result.booleanValue() && activity.recyclerView != null)
        	{
        		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if(adapter != null)
        			adapter.notifyDataSetChanged();
        	}
        }

        /**
         * Owning activity. It is read without a null check throughout the task.
         */
        Audio141683 activity;
    }


    /**
     * Null until the audio service connects and again after onDestroy. Callers check it before
     * use.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, several context actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running cache sync. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last status text shown in the title view, carried across recreation in the saved state.
     */
    private String statusText;
    /**
     * Ringtone menu type (1 to 3) waiting for a permission result, or -1 when nothing is pending.
     * pendingPermissionTrack holds the matching track index.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    private PlaylistLoader pendingLoader;
    private boolean cacheBound;
    /**
     * Playlist shown in the list. When the service already plays it, onServiceConnected swaps in
     * the service's own instance, so both see the same current index.
     */
    private Playlist playlist;
    /**
     * seekBar, currentTimeView and titleView are looked up lazily and cached. onStop drops seekBar
     * and titleView, and playTrack drops titleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Content of the track info dialog (id 2). It is filled by showTrackInfo or by the track info
     * callback and saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched while the progress dialog (id 3) shows, with
     * pendingTask as the running fetch. Both are cleared when a result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose info fetch failed with code -1 or -3, so isNewHtml skips
     * fetching it again. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Audio141683_PlaylistManager instead of being built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onServiceConnected
     * or refreshList clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change, so that
     * onDestroy and onUserLeaveHint do not stop playback. onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress. It is null before the menu is created
     * and when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu existed, so that onCreateOptionsMenu starts
     * the progress later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    private static boolean firstLaunch = true;
    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Index passed to AppNames to get the station name used as fallback share text. It stays -1
     * until onCreate picks the default.
     */
    int stationId;
    private int lastSeekPosition;
    private int lastProgress;
    private Toast toast;
    /**
     * serviceBound follows the audio service connection. serviceStarted records that a bind was
     * already requested, so onStart and playTrack do not bind twice before onServiceConnected
     * arrives.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * These flags decide which context menu entries are offered, and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Whether share is placed in the options menu as a toolbar action.
     */
    private boolean shareVisible;
    /**
     * Current blink phase of the time label.
     */
    private boolean labelVisible;
    private final BlinkTimer blinkTask;
    /**
     * Created in the constructor, so it posts to the thread that created the activity.
     * showTrackInfo and the dialog code use it to move results from fetch callbacks onto that
     * thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation;
    private PlayerType sourceType;
    /**
     * Track to auto-play, from the launching intent's AutoPlayTrack extra, or -1. It takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Runnable progressUpdater;
    private View trackInfoView;

	/**
	 * Only sets defaults and builds the connection objects and runnables. Views and services are
	 * not touched, because the activity is not created yet.
	 */
	public Audio141683()
    {
        stationId = -1;
        // -1 means no permission request is waiting.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
        sourceType = PlayerType.STREAM;
        toast = null;
        lastSeekPosition = -536870913;
        lastProgress = -536870913;
        serviceBound = false;
        serviceStarted = false;
        // Ringtone, notification and alarm actions start enabled. Share starts disabled and hidden
        // from the toolbar.
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = false;
        shareVisible = false;
        labelVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Called when the audio service binds, after a bind from onStart or playTrack.
        audioServiceConnection = new ServiceConnection()
{
	@Override
    public final void onServiceConnected(ComponentName component_name,
										  IBinder service)
    {
        // The binder must be a ServiceBinder. audioService is null-checked below before the
        // playlist is touched.
        audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
        serviceBound = true;
        updateControls();
        if(playlist != null && audioService != null)
        {
            Playlist playlist_in_service = audioService.getPlaylist();
            // A service holding a non-empty playlist keeps it. The activity adopts the service's
            // instance only when it is the same playlist as ours.
            if(playlist_in_service != null && playlist_in_service.size() != 0)
            {
                if(playlist.isSamePlaylist(playlist_in_service))
                {
                    // With the service's instance in place, the list marks the same current item
                    // that the service plays.
                    playlist = playlist_in_service;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                            .getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(playlist_in_service);
                }
            } else
            {
                // An idle service, with no playlist or an empty one, is given ours so playback can
                // start at once.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(isCacheEnabled());
            }
            isCacheEnabled();
            // The launching intent's track wins over the generic auto-play request, and each
            // request is consumed once.
            if(autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else
            if(autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }
    }

	@Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        serviceBound = false;
    }
}
;
        cacheServiceConnection = new ServiceConnection()
{
	@Override
    public final void onServiceConnected(ComponentName component_name,
										  IBinder service)
    {
        audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
        cacheBound = true;
        // The cache file is selected first, so mergeAndDelete then works against the cache just
        // selected.
        audioCacheService.selectCache("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audio141683_cache.dat");
        isCacheEnabled();
    }

	@Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        cacheBound = false;
        pendingLoader = null;
        isCacheEnabled();
    }
}
;
        // Toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps its space,
        // so the row doesn't shift while blinking.
        blinkTask = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    TextView textview;
                    int visibility;
                    if(labelVisible)
                    {
                        textview = currentTimeView;
                        visibility = View.VISIBLE;
                    } else
                    {
                        textview = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textview.setVisibility(visibility);
                    labelVisible = !labelVisible;
                }
            }
        }
);
        // Polls the service once a second while it plays, moving the seek bar and updating the
        // time label.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service reports no position, and the label then shows 0:00.
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            if(currentTimeView == null)
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            if(currentTimeView != null)
                                currentTimeView.setText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            if(currentTimeView == null)
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            if(currentTimeView != null)
                                currentTimeView.setText("0:00");
                        }
                        // It reschedules itself only while playing, so polling stops on pause or
                        // stop until something posts it again.
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    updateControls();
                }
            }
        }
;
    }

    /**
     * Builds the share text for one item. It takes the title, then a parenthesised list of the
     * non-empty album, artist and year joined by commas, then the URI when the item is shareable.
     * Example: title T, no album, artist A and year Y give T (A, Y). The result is wrapped in the
     * listening_to string, so a null item still yields that string with an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if(item != null)
        {
            String item_name = item.title;
            if(item_name != null && item_name.length() > 0)
            {
                String cachedalbumtitle = item.album;
                String cachedartisttitle = item.artist;
                String cachedyeartitle = item.year;
                description = item_name;
                boolean have_album = cachedalbumtitle != null && cachedalbumtitle.length() > 0;
                boolean have_artist = cachedartisttitle != null && cachedartisttitle.length() > 0;
                boolean have_year = cachedyeartitle != null && cachedyeartitle.length() > 0;
                if(have_album || have_artist || have_year)
                {
                    description = description + " (";
                    if(have_album)
                    {
                        description = description + cachedalbumtitle;
                        if(have_artist)
                            description = description + ", " + cachedartisttitle;
                        if(have_year)
                            description = description + ", " + cachedyeartitle;
                    } else
                    if(have_artist)
                    {
                        description = description + cachedartisttitle;
                        if(have_year)
                            description = description + ", " + cachedyeartitle;
                    } else
                    if(have_year)
                        description = description + cachedyeartitle;
                    description = description + ")";
                }
                // A shareable item gets its URI appended after one space.
                if(item.isShareable())
                {
                    if(description.length() > 0)
                        description = description + " ";
                    description = description + item.uri;
                }
            } else
            {
                // Without a title the URI stands in alone. An empty URI leaves the description
                // empty.
                String item_uri = item.uri;
                if(item_uri != null && item_uri.length() > 0)
                    description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Storage step of the ringtone flow, reached once system settings may be written. It checks
     * WRITE_EXTERNAL_STORAGE and either asks for it or sets the sound. type is the menu type 1 to
     * 3 and also serves as the permission request code, so onRequestPermissionsResult can resume
     * with pendingPermissionTrack.
     */
    private void setRingtoneWithPermission(int type, int track_index)
    {
        // Stored first, so both the explanation dialog and the permission result can find them.
        pendingPermissionRequest = type;
        pendingPermissionTrack = track_index;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When an explanation is due, a confirm dialog comes first, and the system request
            // only follows its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;

                        // -1 is DialogInterface.BUTTON_POSITIVE. The permission is requested with
                        // the stored type as request code.
                        case -1:
                            ActivityCompat.requestPermissions(Audio141683.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            break;

                        // -2 is BUTTON_NEGATIVE. The request is given up and the pending values
                        // cleared.
                        case -2:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
);
                return;
            } else
            {
                // The answer arrives in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
                return;
            }
        }
        // The permission is already held. Menu type 3 maps to sound type 4, the alarm value that
        // getRingtoneTypeName accepts, while types 1 and 2 pass through. Example: type 3 for track
        // 5 calls setAsRingtoneOrSound(5, 4).
        switch(type)
        {
        case 1:
            setAsRingtoneOrSound(track_index, 1);
            break;

        case 2:
            setAsRingtoneOrSound(track_index, 2);
            break;

        case 3:
            setAsRingtoneOrSound(track_index, 4);
            break;
        }
        // Nothing is pending once the sound has been requested.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing max_age_millisecs
     * as the allowed age. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long max_age_millisecs)
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.action.LOAD", null, this, Audio141683_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141683_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

	/**
	 * Shows a live stream's info in the track info dialog. It is called from a fetch callback, so
	 * all dialog work is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackinfo)
    {
        // The fetch is over, so the pending task and item are cleared at once, before the posted
        // dialog work runs.
        pendingTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is closed before the info dialog (id 2) opens.
                    removeDialog(3);
                    String shoutcast = "";
                    // With no info, or the shared empty value (compared by identity), only the
                    // item title is shown.
                    if(trackinfo == null || trackinfo == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Radio with song title Hit gives Radio, then a blank
                        // line, then Hit.
                        if(trackinfo.getSongTitle().length() > 0)
                            trackTitle = item.title + newline + newline + trackinfo.getSongTitle();
                        else
                            trackTitle = item.title;
                        // A non-zero trackinfo.status reads as online. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcast = getString(trackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)
                        }) + newline + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(trackinfo.peakListeners)
                        }) + newline + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(trackinfo.maxListeners)
                        }) + newline + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(trackinfo.bitrate)
                        });
                    }
                    trackShoutcast = shoutcast;
                    // Stream info carries no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Applies a repeat mode to the service and the playlist, and stores its name under
     * REPEAT_MODE, where getRepeatMode reads it. message is shown as a toast unless it is null or
     * empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeat);
        if(playlist != null)
            playlist.repeatMode = repeat;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // mode.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0 && message != null && message.length() > 0)
        {
            // One Toast is reused, so quick taps replace its text instead of queueing new toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * the dialog any other way reaches cancel_listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
    }

    // Does nothing in this activity; always returns false.
    private static boolean updateControls()
    {
        return false;
    }

    /**
     * True when html is a non-null URL other than the last one that failed. Example: after a
     * stream's info fetch fails with -3, asking again shows the empty dialog without a new fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text for the saved state and shows it in the track title view, which is looked up
     * only once until the cache is cleared.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Settings step of the ringtone flow, used when the app may not yet write system settings.
     * After OK it opens the system screen for this package with request code 50, and
     * onActivityResult resumes with the stored type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int track_index)
    {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track_index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case -1:
                	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                	// The package: URI points the settings screen at this app.
                	intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                	startActivityForResult(intent, 50);
                	break;

                case -2:
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }
, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
);
    }

    // Points the audio service at the given playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist pl)
    {
        if(audioService != null && pl != null)
        {
            // A service with no playlist simply takes pl.
            Playlist service_playlist = audioService.getPlaylist();
            if(service_playlist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match the activity's playlist field, pl
                // takes over the service's current track, provided both are the same playlist. A
                // different playlist in the service is left alone and pl is not handed over.
                if(!service_playlist.matches(playlist))
                {
                    if(!service_playlist.isSamePlaylist(pl))
                        return;
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the service's item is looked up in pl, first as an
                    // item and then by URI.
                    int current = service_playlist.getCurrentIndex();
                    if(current == -1 || !AudioItem.areSame(service_playlist.getItem(current), audioService.getCurrentItem()))
                    {
                        AudioItem currentitem = audioService.getCurrentItem();
                        if(currentitem != null)
                        {
                            current = pl.indexOf(currentitem);
                            if(current == -1)
                                current = pl.indexOfUri(currentitem.uri);
                        } else
                        {
                            current = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves pl's current
                    // index unchanged.
                    if(pl.isValidIndex(current))
                        pl.setCurrentIndex(current);
                }
                // The playback position is copied whenever the service had a playlist, so playback
                // can resume where it was.
                pl.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 1;
        }
    }

    // Does nothing in this activity; always returns false.
    private static boolean updateNowPlaying()
    {
        return false;
    }

    /**
     * Plays one track by position: it marks the track current, hands the playlist to the service
     * and sends the service its play action with TRACK_INDEX. It needs both an adapter item at
     * that position and a bound service; without them only the current index moves.
     */
    private void playTrack(int position)
    {
        AudioItem track = null;
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            track = adapter.getItem(position);
        if(track == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        // Auto-play is switched off because an explicit track is being requested.
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
        startService(intent);
        // Makes setStatusText look the title view up again.
        titleView = null;
        // If not bound yet, the same play intent is used to bind (flag 1 is BIND_AUTO_CREATE), and
        // onServiceConnected then syncs the playlist.
        if(!serviceBound)
        {
            serviceStarted = true;
            bindService(intent, audioServiceConnection, 1);
        }
    }

    /**
     * From API 23, writing system settings needs a per-app grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install time.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * type must be 1, 2 or 4. This requires mounted external storage, a playlist, a valid index
     * and a non-live source. A ringtone (type 1) also needs telephony. The work is handed to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int track_index, int type)
    {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if("mounted".equals(state))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                // An invalid index leaves item null, which ends with an error toast.
                if(playlist.isValidIndex(track_index))
                    item = playlist.getItem(track_index);
                if(item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if(item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        getRingtoneTypeName(type)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                if(!hasTelephony() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item travels as a parcelable extra together with the playlist's asset
                // folder. onStart registers SetRingtoneReceiver for the service's RINGTONE_SET and
                // ERROR broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    // Does nothing in this activity; always returns false.
    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value, including menu type 3,
     * throws IllegalArgumentException, so callers must map 3 to 4 first.
     */
    private String getRingtoneTypeName(int type)
    {
        int res_id;
        switch(type)
        {
        case 1:
            res_id = R.string.ringtone;
            break;

        case 2:
            res_id = R.string.notification_sound;
            break;

        case 4:
            res_id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res_id);
    }

    // Does nothing in this activity; always returns false.
    private static boolean updatePlaylistViews()
    {
        return false;
    }

    /**
     * Plays the tapped row and logs a Play event. A negative position, such as RecyclerView's
     * NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141683");
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id is the track position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices that report telephony.
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141683_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName()
        {
        	String type = "Soundboard".toLowerCase();
        	return type + "_event";
        }

    
    @Override
    public String[] getParentClassNamesArray()
    {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present, the stored request continues with the storage step; otherwise it
     * is dropped. canWriteSettings is checked directly because that screen's result code does not
     * say whether the grant was given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
            if(canWriteSettings())
            {
                // Both values must still be set, because a cancelled confirm dialog resets them to
                // -1.
                if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        // Every result, code 50 included, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. Play, pause and stop do nothing while the service is
     * unbound, and previous and next then only move the list's current item.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
        	if (audioService != null) {
        		// Play hands over the playlist again and starts at its current index, or at 0
        		// without a playlist.
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 1;
                Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                action.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                action.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(action);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio141683");
        	}
        } else
        if(id == R.id.pause)
        {
        	if (audioService != null) {
        		Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        		startService(action);
        	}
        } else
        if(id == R.id.stop)
        {
        	if (audioService != null) {
        		Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(action);
        	}
        } else
        if(id == R.id.prev)
        {
            // When the service plays this playlist the service changes track; otherwise only the
            // marked row moves.
            if(isPlayingOurPlaylist())
            {
                Intent action = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(action);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.next)
        {
            if(isPlayingOurPlaylist())
            {
                Intent action = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(action);
            } else
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if(shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else
        if(id == R.id.indicator_repeat)
        {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new mode
            // and announcing it in a toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch(repeat)
            {
            default:
                break;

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
    }

    /**
     * Dispatches a context menu choice: the group id picks the action and the item id is the track
     * position. Choices whose conditions fail break out of the switch and still return true, so
     * the menu counts as handled. Only item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int track_index = menuitem.getItemId();
        if(track_index == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId())
        {
        default:
            return super.onContextItemSelected(menuitem);

        case 1:
            if(ringtoneEnabled)
            {
                // Writing system settings is already allowed, so the flow goes straight to the
                // storage permission step; otherwise the settings screen is requested first.
                if(canWriteSettings())
                    setRingtoneWithPermission(1, track_index);
                else
                    requestWriteSettingsPermission(1, track_index);
                return true;
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(2, track_index);
                else
                    requestWriteSettingsPermission(2, track_index);
                return true;
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(3, track_index);
                else
                    requestWriteSettingsPermission(3, track_index);
                return true;
            }
            break;

        case 4:
            if(shareEnabled)
            {
                Intent share_intent = null;
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(track_index);
                    if(item != null)
                    {
                        String send_msg = describeItem(item);
                        // Fallback share text names the station given by stationId.
                        if(send_msg.length() == 0)
                            send_msg = getString(R.string.listening_to, AppNames.getName(this, stationId));
                        share_intent = new Intent("android.intent.action.SEND");
                        share_intent.setType("text/plain");
                        share_intent.putExtra("android.intent.extra.TEXT", send_msg);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(share_intent != null)
                {
                    startActivity(share_intent);
                    return true;
                }
            }
            break;

        case 11:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(track_index);
                if(item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    // Download-then-play. A PLAY intent for AudioService, carrying the track,
                    // playlist id, manager prefix and title, is wrapped in a PendingIntent and
                    // passed along with the download request.
                    int request_code = RequestCodes.next();
                    Playlist currentplaylist = playlist;
                    String item_title = item.title;
                    Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", track_index);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    if(currentplaylist != null)
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentplaylist.id);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio141683_PlaylistManager.getActionPrefix());
                    if(item_title != null && !item_title.isEmpty())
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", item_title);
                    Intent load_intent = Audio141683_PlaylistManager.createLoadIntent(this, "Audio141683_playlist.json");
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so it
                    // is not merged with an earlier PendingIntent whose intent compares equal.
                    PendingIntent load_pending_intent = PendingIntent.getService(this, RequestCodes.next(), load_intent, 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", load_pending_intent);
                    // With flags 0, getService returns a matching existing PendingIntent or
                    // creates a new one.
                    PendingIntent pending_intent = PendingIntent.getService(this, request_code, intent, 0);
                    if(pending_intent != null)
                    {
                    	// With the cache service bound the call is direct; otherwise the same
                    	// request goes out as a DOWNLOAD intent with AUTOPLAY set.
                    	if(audioCacheService != null)
                            audioCacheService.download(item.uri, false, true, pending_intent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pending_intent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio141683");
                        return true;
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;

        case 12:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(track_index);
                if(item != null && item.isCacheable() && !item.type.isLiveStream())
                {
                    if(audioCacheService != null)
                    {
                        // Queues a download without playing it afterwards.
                        audioCacheService.queueDownload(item.uri);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            break;

        case 13:
            // Cancelling needs the bound cache service. There is no intent fallback here.
            if(playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(track_index);
                if(item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;

        case 19:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(track_index);
                if(item != null)
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else
                    {
                        Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                    return true;
                }
            }
            break;

        case 18:
            // Resets a track's saved progress to 0. When it is the service's current track of this
            // playlist, the player also seeks to 0. true is returned here only after the list is
            // redrawn, and the final return true covers the other paths.
            if(audioService != null && playlist != null)
            {
                boolean need_update = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getUri(track_index), 0);
                    need_update = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(track_index), 0);
                    need_update = true;
                }
                if(need_update)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 14:
        case 15:
            // Groups 14 and 15 both play the track and log a Play event.
            playTrack(track_index);
            getEventName();
            getActivityTitleForAnalytics();
    		Analytics.logEvent("Soundboard", "Play", "Audio141683");
    		return true;
        	
        case 17:
            // Stop (group 17) and pause (group 16) act only on the service's current track of this
            // playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(action);
                return true;
            }
            break;

        case 16:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track_index))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(action);
                return true;
            }
            break;

        case 6:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(track_index);
                if(item != null)
                {
                    item.type.isLiveStream();
                    // The item is stored before showDialog(3), because onPrepareDialog for that
                    // dialog reads pendingTrackItem to start the fetch.
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, then either starts the playlist manager
     * or builds the playlist from resources. Service binding and broadcast receivers are set up
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio141683_activity_title);
        // Calling findViewById right after super.onCreate requires the layout to be set by then.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationId == -1)
            stationId = AppNames.getDefaultIndex(this);
        boolean track_info_pending = false;
        if(savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState.
            track_info_pending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = track_info_pending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track info fetch was running, which also counts as
            // pending track info.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                track_info_pending = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack from the launching intent, or -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } 

        autoPlayPending = false;

        // Skipped while the manager is already loading or expanding, because its broadcast will
        // deliver the playlist.
        if(!Audio141683_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141683_track_types, R.array.Audio141683_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Normally a saved playlist may be up to one day old (86,400,000 ms = 24 × 60 × 60
                // × 1000). While track info is shown or pending, 0 is passed instead.
                long max_age = (!showingTrackInfo && !track_info_pending) ? 86400000L : 0L;
                refreshPlaylist(max_age);
            } else
            {
                // A playlist that does not need the manager is built here from the four resource
                // arrays, under the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio141683/playlist_589630_617121_141683";
                expander = expander.withResources(this, R.array.Audio141683_track_files, R.array.Audio141683_track_titles, R.array.Audio141683_track_descriptions, R.array.Audio141683_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else
        {
            // Only a fresh start recomputes expandability. After recreation the restored flags are
            // kept.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio141683_track_types, R.array.Audio141683_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio141683_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The volume keys adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        // Rotation at creation, compared against the current rotation in onPause.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
     * The empty shell set as the manager's current playlist supplies the id, source, modes and
     * class name. The result arrives as PLAYLIST_EXPANDED while the refresh spinner runs.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio141683_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio141683/playlist_589630_617121_141683";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist pl = expander.build();
        Audio141683_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141683_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141683_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141683_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141683_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141683_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (progress while info is fetched). onPrepareDialog
     * fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        default:
            return super.onCreateDialog(id);

        case 2:
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	return (new AlertDialog.Builder(this))
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Clearing the flag keeps onPrepareDialog and onSaveInstanceState from
                    // treating the dialog as open.
                    showingTrackInfo = false;
                }
            })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();

        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the running fetch, interrupting it if
                    // needed, and forgets the item.
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            // When share is hidden the entry is removed entirely.
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            // Keeping the item lets showRefreshAction expand its progress view. A spinner
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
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

    /**
     * Stops playback unless the activity is only being recreated (retainingInstance), and cancels
     * a running track info fetch.
     */
    @Override
    protected void onDestroy()
    {
        if(audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(action);
        }
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeat;
        boolean handled;
        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            handled = true;
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
    		Analytics.logEvent("Soundboard", "Refresh", "Audio141683");
            break;

        case R.id.share:
            handled = true;
            String send_msg = "";
            // While the service is active, the share text is its now-playing text, skipping the
            // no_track placeholder, plus the current item's URI if that item is shareable.
            // Otherwise the playlist's current item is described.
            if(audioService != null && audioService.isActive())
            {
                String cached_title = audioService.getNowPlayingText();
                if(cached_title != null && cached_title.length() > 0 && !cached_title.equals(getString(R.string.no_track)))
                    send_msg = getString(R.string.listening_to, cached_title);
                AudioItem current_item = audioService.getCurrentItem();
                if(current_item != null && current_item.isShareable())
                {
                    if(send_msg.length() > 0)
                        send_msg = send_msg + " ";
                    send_msg = send_msg + current_item.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                send_msg = describeItem(playlist.getCurrentItem());
            // Fallback share text names the station.
            if(send_msg.length() == 0)
                send_msg = getString(R.string.listening_to, AppNames.getName(this, stationId));
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", send_msg);
            startActivity(intent);
            break;

        case R.id.shuffle_mode_on:
            handled = false;
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
            break;

        case R.id.shuffle_mode_off:
            handled = false;
            Playlist.ShuffleMode shuffle1 = Playlist.ShuffleMode.SEQUENTIAL;
            break;

        case R.id.repeat_mode_all:
            // Repeat choices need a playlist. Without one, the superclass handles the item.
            if(playlist != null)
            {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;
            } else
            {
                return super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
            } else
            {
                return super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
            } else
            {
                return super.onOptionsItemSelected(item);
            }
            break;
            
        case R.id.stop:
            handled = true;
            if (audioService != null) {
        		Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(action);
        	}
        	break;
        	
        default:
            handled = false;
            break;
        }
        // Items not handled above, the shuffle entries included, go to the superclass.
        if (!handled)
        {
        		if (!super.onOptionsItemSelected(item))
        		return false;
        		else return true;
        }
        else return true;
    }

    /**
     * Stops playback when the user leaves the screen. If the rotation differs from the one
     * recorded in onCreate, the pause is taken as part of a rotation and playback goes on.
     * Example: created in portrait (rotation 0) and paused in portrait stops the audio, while a
     * pause after turning to landscape does not.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
            if(display != null)
            {
                int rotation = display.getRotation();
                if(displayRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // Saves the list position for refreshList to restore.
        saveScrollPosition();
        // Reset here so that only a retain call after this pause marks the coming onDestroy as a
        // recreation.
        retainingInstance = false;
    }

    /**
     * Each section (artist, album, year, stream status, description) shows its heading, divider
     * and text (VISIBLE) when non-empty, and hides all three (GONE) otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // The dialog is filled only while showingTrackInfo is set and the view has been
            // inflated.
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleview != null)
                {
                    String title;
                    if(trackTitle != null && trackTitle.length() > 0)
                        title = trackTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleview.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(infoview != null)
                    {
                        infoview.setText(trackArtist);
                        infoview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(infoview != null)
                        infoview.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoview = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(infoview != null)
                    {
                        infoview.setText(trackAlbum);
                        infoview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(infoview != null)
                        infoview.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoview = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(infoview != null)
                    {
                        infoview.setText(trackYear);
                        infoview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(infoview != null)
                        infoview.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(infoview != null)
                    {
                        infoview.setText(trackShoutcast);
                        infoview.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(infoview != null)
                        infoview.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoview = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(infoview != null)
                    {
                        infoview.setText(trackDescription);
                        infoview.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the saved scroll offset is applied after the text has been
                        // laid out.
                        if(scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        // Returning here ends the method, since the description is the last
                        // section.
                        return;
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(infoview != null)
                        infoview.setVisibility(View.GONE);
                    return;
                }
            }
        } else
        if(id == 3)
        {
            // Dialog 3 starts the fetch for the stored item. With no item, the progress dialog is
            // removed.
            final AudioItem track_item = pendingTrackItem;
            if(track_item != null)
                if(track_item.type.isLiveStream())
                {
                    // A live stream whose URL failed before skips the network, and the dialog
                    // shows with empty info.
                    if(isNewHtml(track_item.uri))
                    {
                        pendingTrackItem = track_item;
                        StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(track_item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask2 stream_task = new StreamInfoTask2(callback);
                        // Stored so that cancelling the progress dialog, or onDestroy, can stop
                        // it.
                        pendingTask = stream_task;
                        stream_task.execute(new String[] {
                            track_item.uri
                        });
                        return;
                    }
                    showTrackInfo(track_item, TrackInfo2.empty());
                } else
                {
                    pendingTrackItem = track_item;
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // A null info leaves the title empty, so the dialog shows the
                            // track_has_no_title text.
                            final String title = (info != null) ? info.title : null;
                            final String album = (info != null) ? info.album : null;
                            final String artist = (info != null) ? info.artist : null;
                            final String year = (info != null) ? info.year : null;
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackTitle = title;
                            trackAlbum = album;
                            trackArtist = artist;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = track_item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Bundled assets are opened from the app's assets, prefixed with the playlist
                    // folder when one is set. Example: folder sfx and uri boom.mp3 open
                    // sfx/boom.mp3.
                    if(track_item.isAsset())
                    {
                        AssetInfoTask asset_task = new AssetInfoTask(callback);
                        pendingTask = asset_task;
                        try
                        {
                            String uri = track_item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            asset_task.execute(new AssetFileDescriptor[] {
                                afd
                            });
                        }
                        catch(IOException ioe)
                        {
                            // A missing asset clears the pending fetch and removes the progress
                            // dialog through the handler, after this preparation returns.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }
                                }
);
                        }
                    } else
                    {
                        // Other items that are not live streams have their info read from the URI.
                        StreamInfoTask stream_task2 = new StreamInfoTask(callback);
                        pendingTask = stream_task2;
                        stream_task2.execute(new String[] {
                            track_item.uri
                        });
                    }
                }
            else
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                }
);
        }
    }

    /**
     * Checks the repeat submenu entry for the current mode, with OFF as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.repeat_mode);
        if(menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeat_id = R.id.repeat_mode_off;
                switch(repeat)
                {
                default:
                    break;

                case ONE_TRACK:
                    repeat_id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeat_id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatitem = submenu.findItem(repeat_id);
                if(repeatitem != null)
                    repeatitem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type 1 to 3, and type 3 maps to ringtone type 4. grantResults
     * can be empty when the request was interrupted, hence the length check. The pending fields
     * are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String permissions[], int grantResults[])
    {
        switch(request_code)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtoneOrSound(pendingPermissionTrack, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtoneOrSound(pendingPermissionTrack, 2);
            break;

        case 3:
        	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtoneOrSound(pendingPermissionTrack, 4);
            break;

        default:
        	super.onRequestPermissionsResult(request_code, permissions, grantResults);
            break;        
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
   }

    /**
     * When the user comes back to the screen, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED triggers a new expansion, SAVED a load with a one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio141683_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(status == PlaylistStatus.SAVED)
                refreshPlaylist(86400000L);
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
        // Marks the coming onDestroy as a recreation, so playback is not stopped.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, status and refresh state under the keys onCreate reads back. The track info
     * scroll offset is read from the live view only while the dialog is open; otherwise the last
     * stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        if(pendingTrackItem != null)
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if(scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackTitle);
        outstate.putString("TrackInfoAlbum", trackAlbum);
        outstate.putString("TrackInfoArtist", trackArtist);
        outstate.putString("TrackInfoYear", trackYear);
        outstate.putString("TrackInfoShoutcast", trackShoutcast);
        outstate.putString("TrackInfoDescription", trackDescription);
        outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with its START action. serviceStarted blocks a second bind
        // until onStop clears it.
        if(!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, 1);
        }
        // Each receiver is registered once and set to null in onStop, so every onStart registers a
        // fresh one.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio141683_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            // cancel(true) may interrupt the sync thread, and doInBackground also checks
            // isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound)
        {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so that a recreated layout is looked up fresh.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int position)
    {
        // -1 means no swatch, and the previous color is kept.
        if(swatch != -1)
            toolbarColor = swatch;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through the home key or a similar user action stops playback unless the activity
        // is retaining its instance.
        if(audioService != null && !retainingInstance && audioService.isPlaying())
        {
            Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(action);
        }
    }

    /**
     * True when the service holds the same playlist as this screen, as judged by isSamePlaylist.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE from the shared soundboard preferences, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist
     * and service fallbacks apply only when no preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if(preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(mode == null)
            if(playlist != null)
            {
                return playlist.repeatMode;
            } else
            {
                if(audioService != null)
                    return audioService.getRepeatMode();
                mode = Playlist.RepeatMode.OFF;
            }
        return mode;
    }

    /**
     * Unlike repeat mode, shuffle mode is not read from preferences, and this returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null)
            if(playlist != null)
            {
                return playlist.shuffleMode;
            } else
            {
                if(audioService != null)
                    return audioService.getShuffleMode();
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, and
     * refreshList scrolls back to it.
     */
    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored.
            if(first == -1)
                first = 0;
            SharedPreferences preferences = getPreferences(0);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", first);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards. It restores the saved scroll position, then handles a pending auto-play once the
     * service is bound.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio141683));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(0);
        if(preferences != null)
        {
            int item_index = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(item_index);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist. Example: paused on this playlist, nothing starts.
                if(audioService.isStopped() || audioService.isPaused() && !same_playlist)
                    playTrack(autoPlayTrack);
                // The intent's track is consumed whether or not it played.
                autoPlayTrack = -1;
            } else
            {
                // Without a pending request there is nothing more to do.
                if(!autoPlayPending)
                    return;
                boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !same_playlist)
                    playTrack(0);
            }
            // Cleared only when the service was present; otherwise onServiceConnected handles the
            // request.
            autoPlayPending = false;
        }
    }

    /**
     * Puts the playlist in the manager's static slot and sends SAVE for the playlist file. The
     * slot is set before startService, so the manager finds this playlist when it handles SAVE.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.action.SAVE", null, this, Audio141683_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141683_playlist.json");
        Audio141683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, as on Wi-Fi-only devices. Without a TelephonyManager
     * the device is assumed to have telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists, it
     * sets startProgressWhenReady instead, so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction()
    {
        boolean startprogress = false;
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        else
        	startprogress = true;
        startProgressWhenReady = startprogress;
    }

    /**
     * Collapses the progress view and drops any deferred start.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }
}
