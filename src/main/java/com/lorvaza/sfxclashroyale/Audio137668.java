/*
 * An activity that lists a fixed set of audio tracks in a RecyclerView and drives their playback
 * through a bound AudioService, with an AudioCacheService handling downloads whenever it is
 * connected. onCreate either builds the playlist directly from resource arrays or asks
 * Audio137668_PlaylistManager to load it from JSON. onStart binds the audio service and registers
 * three local broadcast receivers, and onStop saves the playlist, unbinds the service and
 * unregisters the receivers. The playlist field is the shared state: the receivers replace it with
 * the loaded or expanded version, and syncServicePlaylist hands that version to the service.
 * Long-pressing a row can set the track as a ringtone, notification or alarm sound through a chain
 * of permission checks that ends in SetRingtoneService, or can fetch track info in background
 * tasks shown behind a progress dialog.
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

/**
 * Audio137668 activity
 * Activity that plays audio items from a fixed playlist
 */
public class Audio137668 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Codes 1 to 3 serve three purposes: permission request codes, the pendingRequestCode value,
     * and the switch keys in setAsWithPermission and onRequestPermissionsResult. Code 50 marks the
     * return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Group ids tell onContextItemSelected which action was picked. Each menu entry's item id
     * holds the list position instead, so one group id covers every row.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_PAUSE_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_STREAM_UNCACHED = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_DELETE_TRACK = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for managed dialogs passed to showDialog. The dialogs are built in onCreateDialog and
     * filled or started in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances. Only isParentReachable reads it.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Set when audioConnection reports the binder and cleared in onDestroy. Most methods test it
     * for null because it stays unset until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, cache actions in the context menu fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into the track info dialog.
     * onSaveInstanceState saves them so an open dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched, and the task doing the fetch. The item is saved
     * across recreation, and if it is present at onCreate, the playlist load is forced to use a
     * max age of 0.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Holds the last stream URL whose info fetch failed with error code -1 or -3. hasNewHtml
     * compares against it, so that stream is not fetched again and empty info is shown instead.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It decides
     * whether onCreate loads the playlist or builds it directly, whether onStop saves it, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or adapter update plays track 0, and the flag is
     * then cleared.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is set,
     * onDestroy and onUserLeaveHint do not stop playback, so a rotation does not cut the sound.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the spinner that came before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is created.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is also saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it.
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
     * The index passed to AppNames for share text when no track text is available. A value of -1
     * means it is unset, and onCreate then fills in the default index.
     */
    int appId = -1;
    /**
     * The set-as request that is waiting on a permission dialog or the settings screen, as a
     * request code and a list position. A value of -1 means nothing is pending, and every outcome
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast is reused so that quick repeat-mode taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * bindRequested stops onStart from calling bindService a second time before the connection
     * callback arrives. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds. The matching handlers in
     * onContextItemSelected check them again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Flipped by blinkTimer on every tick.
     */
    private boolean statusBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. Background info callbacks use it
     * to reach dialog methods.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate. onPause compares it with the current rotation to
     * tell a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Read from the launch intent's "AutoPlayTrack" extra. It is used once, either on service
     * connect or in updateListAdapter, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, this adopts the service's playlist if it is the same list, or else gives the
     * service this activity's list. It then runs any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // The object taken from serviceRef is null-checked at the next step before any use.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The sync runs only if onCreate already built a playlist. If the manager is still
            // loading it, PlaylistManagerReceiver does the sync when the list arrives.
            if ((playlist != null) && (audioService != null))
            {
                // Make sure this activity's playlist is in sync with the service's playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // If the service already holds this list, its instance is adopted so that the
                    // current index and playback position carry over. Giving it to the adapter
                    // makes each row show the service's state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // No playlist yet, so let the service use the one we created
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent takes priority, and the return skips
                // track-0 autoplay. For example, AutoPlayTrack=3 plays index 3, then resets the
                // field to -1 so a later updateListAdapter does not play it again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder)
        {
            // Selects the cache named "audio_cache.dat" first, then passes this activity's own
            // cache file name to mergeAndDelete, so the merge call runs after the selection.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio137668_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp)
        {
            // The loader reference is dropped together with the cache connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The flip happens after the visibility is set, so each tick alternates. Because
            // statusBlinkOn starts false, the first tick hides the text and the second shows it.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs only while both the service and seek bar exist. It re-posts itself every 1000
            // ms only while the service reports playing, so the updates stop by themselves when
            // playback pauses or ends.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means there is no position. The bar is handed -1, which
                    // SeekBar clamps to its minimum, and the label shows "0:00" instead of a
                    // formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio137668.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the audio service's local broadcasts. Every broadcast is ignored unless the
     * service's current list is this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure we're only listening when THIS playlist is playing
            if (!isPlaylistPlaying())
                return;

            // A state change can affect any row, so the whole list is redrawn instead of a single
            // item.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
            {
                // onStop sets seekBar to null, so the view is looked up again on the first
                // position update after a restart.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    // The position uses the same units as getCurrentPosition, and TimeFormatter
                    // turns it into the label text.
                    int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
            {
                // The error text goes to the title view through setStatusText. That also stores it
                // in statusText, which is saved and restored across recreation.
                String statusMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    setStatusText(statusMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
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
     * Handles playlist manager results. LOADED and EXPANDED swap in the manager's playlist,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the swap. The service takes the new list only if it has no list
                // or is on this activity's current list, so a different playlist it is playing is
                // left alone.
                boolean switchToNewPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    switchToNewPlaylist = true;

                // Repeat mode is a shared preference that may have changed while we were waiting for this playlist to load
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                // The shuffle mode is taken the same way as the repeat mode and copied into the
                // incoming list.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Substitute loaded playlist for this activity's default one
                newPlaylist = Audio137668_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The manager's list replaces the activity's list, and the live modes replace
                    // whatever modes the stored copy carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The sync runs before the adapter update, so the service's index and position
                    // are already copied in when updateListAdapter decides whether to autoplay.
                    syncServicePlaylist(playlist);

                    // Rebuilds or updates the adapter, scrolls back to the saved row, and may
                    // start autoplay.
                    updateListAdapter();

                    // Save the playlist immediately to avoid having to re-expand at next launch
                    savePlaylist();

                    if (switchToNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }

            else if ("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not supply a saved playlist, so the list is rebuilt from the
                // resource arrays. expandPlaylist also starts the spinner that PLAYLIST_EXPANDED
                // or an ERROR_EXPANDING later stops.
                expandPlaylist();
            }

            else if ("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for LOADED: the service switches only if it has no list or already
                // plays this activity's list.
                boolean switchToNewPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    switchToNewPlaylist = true;

                // Repeat mode is a shared preference that may have changed while we were waiting for this playlist to expand
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Substitute the expanded playlist for this activity's default one
                newPlaylist = Audio137668_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Unlike the LOADED branch, no save is started here, because expandPlaylist
                    // asks the manager to save after expanding.
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateListAdapter();

                    if (switchToNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop the refresh progress spinner
                stopRefreshProgress();
            }

            else if ("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant, so the extra must carry an exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        // Only expansion starts the spinner, so only an expansion error needs to
                        // stop it. Load and save errors are ignored.
                        case ERROR_EXPANDING:
                            // Stop the refresh progress spinner
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service newPlaylist, and where the service holds the same list, carries over
        // its current track and playback position. Callers assign playlist just before calling, so
        // playlist and newPlaylist are the same object here.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before the service's list is compared with the new one.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // If the service holds a different playlist, the method returns without
                    // calling setPlaylist, so that playlist keeps playing untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is trusted only if the item at that index is the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by URI. For example, if the index is 4 but the
                    // item matching the current one sits at 6, index 6 is used.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if ((newPosition == -1) || (!AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newPosition = newPlaylist.indexOf(item);
                            if (newPosition == -1)
                                newPosition = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            newPosition = -1;
                        }
                    }
                    // isValidIndex rejects -1, so when no match is found the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(newPosition))
                        newPlaylist.setCurrentIndex(newPosition);
                }
                // The playback position is copied whenever the service had a list, so playback
                // resumes at the same point in the new instance.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Reached when the service had no list, or had this same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop are sent as intents to the
     * service's class instead of direct calls, so the service runs the action itself.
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
                    // The activity's list is handed over first, so the TRACK_INDEX in the intent
                    // refers to this list. The index falls back to 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Logs a Play event for this activity to Analytics.
                    Analytics.logEvent("Soundboard", "Play", "Audio137668");
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            else if (id == R.id.prev)
            {
                // If the service plays this list, the service moves to the previous track.
                // Otherwise only the activity's current index moves and the list is redrawn to
                // show the new selection; nothing starts playing.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL is passed as the advance reason, so Playlist can treat a button
                        // press differently from an automatic advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step through the cycle OFF, then ONE_TRACK, then ALL_TRACKS,
                // then back to OFF. setRepeatMode saves the new mode and shows a toast for it.
                String msg;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;

                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;

                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in brackets, joined by ", " and
     * skipping empty ones, then the URI if the item is shareable. For example, title T, no artist,
     * album A and year Y give "T (A, Y)". The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String msg = "";
        String nowPlaying = "";
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                msg = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null)  && (album.length() > 0);
                boolean haveYear = (year != null)  && (year.length() > 0);
                // The brackets are added only if at least one of the three fields has text, so a
                // title alone gets no empty "()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    msg += " (";
                    if (haveArtist)
                    {
                        msg += artist;
                        if (haveAlbum)
                            msg += ", " + album;
                        if (haveYear)
                            msg += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        msg += album;
                        if (haveYear)
                            msg += ", " + year;
                    }
                    else if (haveYear)
                    {
                        msg += year;
                    }
                    msg += ")";
                }
                // For a shareable item the URI is appended after a single space, so the shared
                // text carries a link to the track.
                if (audioItem.isShareable())
                {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += audioItem.uri;
                }
            }
            else
            {
                // Without a title, the URI alone is used and the metadata is ignored.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                    msg = audioItem.uri;
            }
            nowPlaying = msg;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True only if the service exists and its playlist is this activity's playlist as
     * Playlist.isSamePlaylist defines it.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the cache service for the file's path and checks that path on disk. The result is false
     * when the cache service is not connected or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * onStop does not clear this view, but it may not have been looked up yet, so the lookup is
     * done lazily.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Registers a playlist with the manager through its static setCurrentPlaylist. That playlist
     * carries the id, modes and class name, but no resource arrays are attached to it here. The
     * four array ids and the JSON file name go in the intent, and the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // Start the playlist manager service to process a new playlist expand request
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137668_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Uses the same id string as the direct build in onCreate.
        expander.id = "Audio137668/playlist_589630_617121_137668";

        expander.source = Playlist.PlaylistSource.MANUAL;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio137668_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137668_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137668_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137668_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137668_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137668_playlist.json");
        // With this flag set, the manager saves after expanding, so the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the playlist manager to expand the fixed playlist
        startService(intent);

        // Show refresh progress spinner in actionbar
        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON, accepting it only if it is no older than
     * maxAgeMillis. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Start the playlist manager service to process a new playlist load request
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.action.LOAD", null, this, Audio137668_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137668_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Start the playlist manager service to process a new playlist save request
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.action.SAVE", null, this, Audio137668_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137668_playlist.json");
        // The intent carries only the file name, so the list to write has to be published through
        // the manager's static field before the service starts.
        Audio137668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps the list on later calls. It then restores
     * the saved scroll row. If the service is bound, it also handles autoplay, which starts only
     * when the service is stopped, or is paused on a different list, so playback already under way
     * is not interrupted.
     */
    private void updateListAdapter()
    {
        // onCreate assigns recyclerView before any call, but the check keeps a call made before
        // layout from failing.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137668);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to last saved list position
        int listIndex;
        // Uses getPreferences, which is private to this activity, the same store that
        // saveListIndex writes. A missing key scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !sameList))
                {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is dropped even when playback was not started, so a busy
                // service does not cause it to play later.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // If no autoplay was requested, the method returns here and nothing is played.
                if (!autoPlayFirst)
                    return;
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !sameList))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads "REPEAT_MODE" from the shared "SoundBoardActivity" preferences that setRepeatMode
     * writes, with OFF as the default. Enum.valueOf throws if a stored string is not a RepeatMode
     * name. The fallbacks to the playlist and service apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // SEQUENTIAL is returned. onCreate, expandPlaylist and the playlist receivers copy this
        // value into every list they build or receive.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to the service, the playlist and the shared preferences, so all three agree.
     * commit() writes at once, so a following getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        // Menu paths pass null, so a toast appears only for the toolbar button, which supplies a
        // message.
        if ((statusMessage != null) && (statusMessage.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row. If no row is fully visible, NO_POSITION is stored as 0,
     * so the restore in updateListAdapter always gets a valid row.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    edit.commit();
                }
            }
        }
    }

    /**
     * If the refresh item exists, its action view is expanded to show the spinner. Otherwise
     * progressActive records the request so onCreateOptionsMenu can start the spinner once the
     * item exists.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the pending flag so a later menu
     * creation does not start it again.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Destroys and cleans up the activity.
     */
    @Override
    protected void onDestroy()
    {
        // Stop playback unless the activity is only being recreated for a configuration change
        if ((audioService != null) && !configChanging && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        // Cancels the info task with interruption and drops both references, so its result is not
        // used after the activity is gone.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;

        // No unbind is done here, because onStop has already unbound the service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. Back or an outside
     * tap goes to cancelHandler instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * False for null or for the URL that failed last. onPrepareDialog uses this to skip fetching a
     * stream whose fetch has already failed.
     */
    private boolean hasNewHtml(String html)
    {
        return ((html != null) && (!html.equals(lastErrorHtml)));
    }

    /**
     * On API 23 and later, writing system settings needs a special grant that
     * Settings.System.canWrite reports. Below API 23, the check treats the permission as held.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Saves the pending request, then asks the user. OK opens the system write-settings screen,
     * whose return reaches onActivityResult with code 50. Cancel, any other button and dismissal
     * all clear the pending request.
     */
    private void requestWriteSettingsAction(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the system screen to grant permission to modify system settings
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen show this app's own
                                // toggle instead of a list of apps.
                                writeSettingsIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * PHONE_TYPE_NONE means the device has no telephony radio. A missing TelephonyManager is
     * treated as having a phone, so the ringtone entry still appears.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
            return true;
    }

    /**
     * The second permission gate: storage. With the permission already granted, the sound is set
     * at once. Otherwise a rationale dialog or a direct permission request is shown, and the
     * request is finished in onRequestPermissionsResult.
     */
    private void setAsWithPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // If we don't have permission, request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // See if we were denied permission before; if so, explain why we need it and then request again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Shown when the user denied the permission before. OK requests it using
                // pendingRequestCode, so the result comes back under the same code that
                // onRequestPermissionsResult switches on.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio137668.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

                // Now we wait for the onRequestPermissionsResult() callback
            }
            else
            {
                // First request, or the system says no rationale is needed, so the permission is
                // requested without a dialog.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                // Now we wait for the onRequestPermissionsResult() callback
            }

            // The pending values stay set here, because onRequestPermissionsResult needs
            // pendingItemIndex.
            return;
        }

        // We already have permission, so go ahead and use it
        int ringtoneType = -1;
        // Maps each request code to its RingtoneManager type. Any other code sets nothing.
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setTrackAsSound(itemIndex, ringtoneType);
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setTrackAsSound(itemIndex, ringtoneType);
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setTrackAsSound(itemIndex, ringtoneType);
                break;

            default:
                break;
        }
        // Cleared because the request has been handled.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when the user grants (or denies) permission for the app to access external storage
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only codes 1 to 3 set a sound, and only if the first result is granted. The row comes
        // from pendingItemIndex, saved earlier, since the callback does not carry it. A denial
        // does nothing, and the pending values are cleared in every case.
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called when permission to write settings is granted or cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen, the grant is checked again with
        // canWriteSettings instead of using resultCode. If granted, the stored request goes on to
        // the storage-permission step. If not, it is discarded.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Both values have to be set, since a dialog cancel may already have reset them.
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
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
     * Sets the track at itemIndex as the given sound type. It stops with a toast if external
     * storage is not mounted, if the item is a live stream, or if a ringtone is asked for on a
     * device with no phone. Otherwise SetRingtoneService does the work, and its result arrives as
     * a local broadcast.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            String soundTypeName = getSoundTypeName(ringtoneType);
            String statusMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex))
                audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String soundTypeName = getSoundTypeName(ringtoneType);
                    String statusMessage = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Request the SetRingtoneService to set the selected item as a ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // Sends the item itself plus the playlist's folder, so the service can find
                    // the file.
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. It throws for any other type, but
     * setTrackAsSound receives only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(id);
    }

    /**
     * Returns the analytics event name for this type of activity.
     */
    private static String getEventName()
    {
        // Lower-cases the type name and adds "_event", giving "soundboard_event".
        String analyticsEventName = "Soundboard";
        analyticsEventName = analyticsEventName.toLowerCase() + "_event";

        return analyticsEventName;
    }

    /**
     * Called when the user clicks a list item.
     * @param position Position of the selected item in the list
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        // Start the specified playlist item playing
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio137668");
    }

    /**
     * Sets the playlist's current index first, so the list the service receives already points at
     * the track. The item comes from the adapter, and nothing is sent if either the item or the
     * service is missing.
     */
    private void playTrack(int position)
    {
        AudioItem audioItem = null;
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(position);

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setStatusText looks the view up again.
            titleView = null;

            // If a list item is selected before the service is bound, bind it now
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Populates the context menu shown when an item in the list is long-clicked.
     *
     * @param contextMenu Menu to populate
     * @param position Item position whose context menu is being populated
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // The menu is built only for a valid row. Each entry's item id is the row position, which
        // onContextItemSelected reads back. The ringtone entry also needs telephony, because
        // phones without it cannot ring.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                contextMenu.setHeaderTitle(item.title);
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasPhoneService())
                contextMenu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when the user selects an item of a playlist item's context menu.
     *
     * @param item {@link MenuItem} that was selected
     *
     * @return True if the menu was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position. A value of -1 means the entry is not one of this
        // activity's, so super handles it.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // GET_INFO only saves the item and shows the progress dialog. The actual fetch starts in
        // onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
        if (groupId == MENU_GROUP_GET_INFO)
        {
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null)
                {
                    infoItem.type.isLiveStream();
                    pendingInfoItem = infoItem;

                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Each set-as action first passes the write-settings check, then the storage
            // permission in setAsWithPermission.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setAsWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                    else
                        requestWriteSettingsAction(REQUEST_CODE_SET_RINGTONE, position);
                }
                return true;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setAsWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsAction(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                }
                return true;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setAsWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                    else
                        requestWriteSettingsAction(REQUEST_CODE_SET_ALARM_SOUND, position);
                }
                return true;

            // Shares the row's text from buildNowPlayingText. If that text is empty, the app name
            // is used instead.
            case MENU_GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(shareItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;
            }

            // Downloads a cacheable, non-live track and starts it when the download completes. The
            // play request is wrapped in a PendingIntent together with the playlist id, the
            // manager's action prefix, the title, and a second PendingIntent that reloads the
            // playlist from JSON.
            case MENU_GROUP_PLAY_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem cachedItem = playlist.getItem(position);
                    if ((cachedItem != null) && cachedItem.isCacheable() && !cachedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents with equal intents and the same request code are treated
                        // as one, so this keeps separate requests distinct.
                        int serviceRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = cachedItem.title;
                        Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137668_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        Intent loadPlaylistIntent = Audio137668_PlaylistManager.createLoadIntent(this, "Audio137668_playlist.json");
                        serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, serviceRequestCode, serviceIntent, 0);
                        // Without a PendingIntent the cache service has nothing to fire when the
                        // download ends, so the action is abandoned with a toast.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly. Otherwise the same request
                        // is sent as a DOWNLOAD intent with AUTOPLAY set to true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cachedItem.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            // Ask the cache service to download the file and start playback when done
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", cachedItem.uri);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio137668");
                        return true;
                    }
                }
                return true;
            }

            // Playing and streaming an uncached track both go through playTrack.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_STREAM_UNCACHED:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio137668");
                return true;
            }

            // Queues a background download with no autoplay. The intent fallback sends AUTOPLAY
            // set to false for the same effect.
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(downloadItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }

            case MENU_GROUP_PAUSE_DOWNLOAD:
            {
                // Pausing a download needs the connected cache service. No intent fallback exists.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem pauseItem = playlist.getItem(position);
                    if (pauseItem != null)
                        audioCacheService.cancelDownload(pauseItem.uri);
                }
                return true;
            }

            // Removes the cached copy, either directly or through a DELETE intent when the service
            // is not connected.
            case MENU_GROUP_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }

            // Acts only if the row is the current track of the list the service is playing.
            // Pausing any other row does nothing.
            case MENU_GROUP_PAUSE_TRACK:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case MENU_GROUP_STOP_TRACK:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // If the row is the service's current track, the service is rewound to 0 and the saved
            // progress reset. Any other row only has its saved progress reset, and that needs the
            // cache service.
            case MENU_GROUP_DELETE_TRACK:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean reloadList = false;

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // Stop playback before removing the item that is currently selected
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);

                        reloadList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reloadList = true;
                    }

                    // The list is redrawn only if some state actually changed.
                    if (reloadList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Called when an options item in the list is clicked, including action bar items.
     * @param item Clicked menu item
     * @return True if the menu item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled decides whether super sees the item. The shuffle entries leave it false, so they
        // fall through to the base class.
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved before expansion replaces the list, and
                // updateListAdapter restores it afterwards.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio137668");
                handled = true;
                break;
            }

            // The repeat entries take effect only when a playlist exists. Otherwise they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share text comes from the active service's now-playing text, unless that text is the
            // "no track" string, followed by the current item's URI if it is shareable. Without an
            // active service, the playlist's current item is used. The last fallback is the app
            // name.
            case R.id.share:
            {
                String nowPlaying = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack))
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isShareable()))
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is either pinned to the action bar with an icon or removed from the menu.
        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // earlier is replayed once refreshMenuItem exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's overload that takes the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry that matches the stored mode. OFF is the default, so any
        // unmatched mode shows as off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setStatusText(String message)
    {
        // The text is stored as well as shown, so onSaveInstanceState can keep it even when the
        // view is missing.
        statusText = message;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    /**
     * Called before the activity is temporarily stopped.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Leaving the screen stops playback, unless the rotation differs from the one recorded in
        // onCreate, which means the activity is being rotated. For example, created at ROTATION_0
        // and paused at ROTATION_90, playback continues.
        if ((audioService != null) && audioService.isPlaying())
        {
            // Stop playing only if the display rotation hasn't changed since the activity was created
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (displayRotation == rotation)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        saveListIndex();  // In case process is killed during pause...

        // Reset so that a later, real exit stops playback again.
        configChanging = false;
    }

    /**
     * Bundle keys used by both onSaveInstanceState and onCreate, so renaming one drops that value
     * on restore.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM =  "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Called to save state variables before activity is stopped
     * @param outState Bundle to save state variables
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when an info fetch is in progress. onCreate reads its
        // presence as a reason to force a fresh playlist load.
        if (pendingInfoItem != null)
            outState.putParcelable(STATE_PENDING_INFO_ITEM, pendingInfoItem);
        outState.putString(STATE_LAST_BAD_HTML, lastErrorHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the dialog is shown. Otherwise the key is absent,
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();// Save the current scroll position
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM,  trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saved so the spinner and the refresh action are back after recreation, even while the
        // manager is still running.
        outState.putBoolean(STATE_START_PROGRESS, progressActive);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All state is restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when a retained non-configuration state object is asked for.
     *
     * @return Object to retain across configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Don't stop playback when configuration changes
        configChanging = true;
        // Called only for a configuration change, so onDestroy and onUserLeaveHint can tell it
        // apart from a real exit.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called after onStop(), when restarting activity.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, the manager's last status is read on restart. EXPANDED triggers a
        // new expansion, SAVED reloads with a max age of one day, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio137668_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called after onCreate() or onRestart().
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // If the service isn't already bound to the activity, bind it now.
        if (!serviceBound && !bindRequested)
        {
            // Binds to SoundboardService. audioConnection casts the binder it returns to
            // ServiceBinder. bindRequested is set first, so a playTrack or a second onStart before
            // the callback does not bind again.
            bindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // If the receivers aren't already initialized, set them up now
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called when the user navigates away from the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through Home or a similar action stops playback, unless the activity is being
        // recreated for a configuration change.
        if ((audioService != null) && !configChanging && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    @Override
    protected void onStop()
    {
        // Saves the playlist if the manager is not already saving it, cancels the cache sync,
        // unbinds the service and unregisters the receivers. The order keeps the save ahead of the
        // unbind.
        super.onStop();

        // Save the playlist in case any items were changed during this session
        if (playlistExpandable && !Audio137668_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Stop the cache sync task if active
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound)
        {
            // Both flags are reset so that the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers upon leaving the activity
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared views are looked up again lazily, in setStatusText and in the position
        // broadcast.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared, so a later menu creation does not
        // start it again.
        stopRefreshProgress();
    }

    /**
     * Off the main thread, this checks every row's cache entry against the files on disk and
     * against the player's state. onPostExecute redraws the list if anything changed.
     * doInBackground reads activity directly, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio137668 activity;

        @Override
        protected final Object doInBackground(Object[] aObject)
        {
            boolean doneSomething = false;

            // Synchronize the list UI and service states with the disk cache
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // cachingEnabled comes from isWifi and downloadingEnabled from isConnected, so
                // saved files count only on Wi-Fi while queued downloads resume on any connection.
                boolean cachingEnabled = NetworkState.isWifi();
                boolean downloadingEnabled = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For a different list, AudioItem.empty() stands in for the current item, so
                    // no row matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel in onStop stops the
                    // loop early.
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean matchesCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Make sure the item matches what's on disk;  if not, set its status accordingly
                                if (cacheItem.saved)
                                {
                                    // A saved entry is marked unsaved when caching is off or its
                                    // file is gone.
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        doneSomething = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An entry that is downloaded but not yet saved is marked
                                    // saved if its file exists. Otherwise it is reset to NONE.
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemSaved(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    doneSomething = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are re-queued only while connected, and only for
                                // cacheable, non-live items.
                                if (downloadingEnabled && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !matchesCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    doneSomething = true;
                                }
                            }

                            // Keep the current item's cache status in step with the player
                            if (samePlaylist && matchesCurrentItem)
                            {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A stopped player leaves the current row's status unchanged.
                                    // Only playing, streaming or paused is written.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                doneSomething = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no service there is no player state to mirror, so only the disk check
                    // runs.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Make sure the item matches what's on disk;  if not, set its status accordingly
                                if (cacheItem.saved)
                                {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemSaved(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemSaved(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                doneSomething = true;
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether a redraw is needed.
            return new Boolean(doneSomething);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object aObject)
        {
            Boolean doneSomething = (Boolean)aObject;
            // Runs on the main thread. It skips the redraw if the task was cancelled or changed
            // nothing.
            if (!isCancelled() && doneSomething && (activity.recyclerView != null))
            {
                // Update the list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the activity.
     * @param savedInstanceState Saved instance state variables, used to restore state variables when activity is recreated
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // localBroadcastManager is set before anything else, since onStart registers the receivers
        // on it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio137668_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because saveListIndex and updateListAdapter read
        // scroll positions from it.
        recyclerView.setLayoutManager(layoutManager);

        // Fills in the default app index only if none has been set.
        if (appId == -1)
            appId = AppNames.getDefaultIndex(this);

        boolean previousRunInactive = false;

        if (savedInstanceState != null)
        {
            // Restore state variables from the bundle
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_INFO_ITEM);
            // An info fetch still in progress at save time counts as an unfinished earlier run,
            // and forces the playlist load to use a max age of 0.
            previousRunInactive = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Shows the saved error or status text again.
            if (statusText != null)
                setStatusText(statusText);
            progressActive = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A negative or missing extra means no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load (or trigger loading of) the fixed playlist
        if (!Audio137668_PlaylistManager.isLoading(this))
        {
            // The decision uses the types and files arrays. An expandable list is loaded from
            // JSON, and the refresh action is offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137668_track_types, R.array.Audio137668_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 forces the manager to rebuild instead of using the saved copy.
                // This happens when the activity is recreated with the info dialog showing or an
                // info fetch pending; otherwise a copy up to one day old is accepted.
                long maxAgeMillis = showingTrackInfo || previousRunInactive ? 0 : 86400000;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Build the fixed playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio137668/playlist_589630_617121_137668";

                // withResources attaches the four arrays. Its result, not the bare expander, is
                // configured and built.
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Audio137668_track_files, R.array.Audio137668_track_titles, R.array.Audio137668_track_descriptions, R.array.Audio137668_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedExpander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                loadedExpander.repeatMode = repeatMode;
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();

                // The service may not be bound yet. In that case audioConnection performs any
                // autoplay when it connects.
                updateListAdapter();
            }
        }
        else
        {
            // The manager is already loading, as after a rotation during a load. The result will
            // arrive through PlaylistManagerReceiver. The flags are recomputed only on a fresh
            // start, because a restored bundle already holds them.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio137668_track_types, R.array.Audio137668_track_files);
            if (Audio137668_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation recorded here is what onPause compares against.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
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
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared themeHelper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called by the info task listeners. The pending references are cleared at once, and the
     * dialog work is posted to the main-thread handler, because dialogs must be changed on that
     * thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info)
    {
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Show a dialog with the specified track metadata
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // Compares by reference with the object that TrackInfo2.empty() returns, so
                    // that object stands for no information.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        // A stream's current song title, if present, goes under the item title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the "online" text. The listener, peak, max and
                        // bitrate lines follow, each on its own line.
                        shoutcastText = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are left blank, so onPrepareDialog hides those
                    // sections. The description comes from the item itself.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receives the approximate swatch color of the Toolbar
     *
     * @param toolbarColor Approximate color of the Toolbar
     * @param statusBarColor Approximate color of the status bar
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        // A value of -1 is ignored, so the last valid color is kept.
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;
    }

    /**
     * Returns the title of this activity for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio137668_activity_title);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each managed dialog once. The info dialog's view is kept in trackInfoView, so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so a later save does not
                                // restore a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                // The contents of the custom view are filled in onPrepareDialog()
                dialog = builder.create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // An indeterminate spinner shown while the track info loads.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        // Cancelling stops the task and removes the dialog. removeDialog makes the
                        // next showDialog build the dialog afresh and run onPrepareDialog again,
                        // which starts a new fetch.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each section's heading, separator line and text are shown if the
        // field has text, or all hidden with GONE if it does not. For the progress dialog, this is
        // where the fetch starts.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty title is replaced with the "no title" string, so the heading is
                        // never blank.
                        String trackTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the last scroll position of the scrollview
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Using post() ensures that the scrollview is laid out before scrolling
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Restores the offset saved in onSaveInstanceState,
                                                // or 0 for newly loaded info.
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the info fetch for pendingInfoItem. Live streams use StreamInfoTask2, unless
            // the URL already failed, in which case empty info is shown at once. Assets use
            // AssetInfoTask, and other URLs use StreamInfoTask. Every path ends in
            // onTrackInfoLoaded or a removal of the spinner.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingInfoItem = item;
                            StreamInfoTask2.DownloadListener infoHandler = new StreamInfoTask2.DownloadListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    Audio137668.this.onTrackInfoLoaded(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only error codes -1 and -3 record the URL, so only those
                                    // failures keep hasNewHtml from fetching it again.
                                    if (errorCode == -1 || errorCode == -3) lastErrorHtml = url;
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(infoHandler);
                            pendingInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            onTrackInfoLoaded(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;

                        // Audio137668TrackInfoListener receives the results for the asset and
                        // stream tasks that follow.
                        final TrackInfoListener infoHandler = new Audio137668TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                            pendingInfoTask = assetTask;
                            try
                            {
                                // The asset path gets the playlist folder as a prefix. For
                                // example, folder "sfx" and uri "a.mp3" become "sfx/a.mp3".
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName))
                                    fileName = folderName + "/" + fileName;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch clears the pending state and posts
                                // removal of the spinner.
                                assetTask.execute(getAssets().openFd(fileName));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
                            pendingInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the spinner is removed through a post, which runs
                    // after the current show call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
}
