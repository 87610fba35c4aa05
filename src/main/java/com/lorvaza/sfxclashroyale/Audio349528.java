/*
 * Runs a soundboard screen that builds a playlist from resource arrays or through the playlist
 * manager service, lists it in a RecyclerView, and turns taps, buttons and context-menu choices
 * into intents for the audio, cache and ringtone services. The playlist field is the shared state:
 * manager broadcasts replace it, syncPlaylist carries the service's current track across, and the
 * service connection either hands it over or adopts the service's copy. onStart binds the audio
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters.
 * Ringtone requests wait in pendingType and pendingIndex through the permission steps until
 * applySound sends them on.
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
import com.lorvaza.sfxclashroyale.CacheItem.CacheState;

/**
 * Listens for button clicks, row taps and row context-menu creation itself; updateList builds the
 * adapter with this activity passed as each of its listeners.
 */
public class Audio349528 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Context menu group ids: onCreateItemContextMenu puts the track index in each item's id and
   * onContextItemSelected switches on the group, so every group id here must stay distinct from
   * the others.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_ALT = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESTART = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Sent as the PLAYER_TYPE extra with play and service-start intents; the code also writes the
   * same value 1 into audioService.playerType directly each time it hands the service a playlist.
   */
  private static final int PLAYER_TYPE = 1;
  /**
   * Each of these three codes doubles as the pendingType value and as the runtime permission
   * request code, so onRequestPermissionsResult can map a grant back to ringtone (1), notification
   * (2) or alarm (3).
   */
  private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
  /**
   * Request code for the system write-settings screen, kept apart from 1 to 3 so onActivityResult
   * can tell it from the storage permission codes.
   */
  private static final int REQUEST_SYSTEM_SETTINGS = 50;
  /**
   * Ids passed to showDialog; onCreateDialog builds the dialog for each and onPrepareDialog fills
   * it.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic
   * before widening to long; used as the maximum age handed to the playlist load.
   */
  private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean enabled = true;

  /**
   * Lowercasing "Soundboard" and appending the suffix yields "soundboard_event".
   */
  private static String getEventKey() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Index into the app name list; -1 until onCreate picks the default, and used for the share text
   * when an item gives nothing to describe.
   */
  int appNameId = -1;
  /**
   * Hold a ringtone-style request while a permission dialog or the settings screen is open; -1
   * means nothing is pending, and each outcome path resets both values.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  private boolean configChanging;
  /**
   * Replaced in onStart from the stored preference before any service work.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
   * once, by the service connection or by updateList, whichever first finds both a playlist and
   * the service.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayFirst;
  private Toast statusToast = null;
  private int initialFlagA = -536870913;
  private int initialFlagB = -536870913;
  /**
   * audioServiceBound turns true only in the connection callback; audioBindRequested covers the
   * gap between bindService and that callback so onStart does not bind twice. onStop resets both.
   */
  private boolean audioServiceBound = false;
  private boolean audioBindRequested = false;
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = false;
  private boolean showShareAction = false;
  /**
   * True while the track info dialog is open; saved across recreation, and when set onCreate loads
   * the playlist with a maximum age of 0 instead of one day.
   */
  boolean showingTrackInfo;
  TrackInfoTask trackInfoTask;
  AudioItem gettingTrackInfoItem;
  /**
   * Last stream url whose info query failed with code -1 or -3; differsFromLast compares against
   * it so that stream is not queried again, and it is saved under the LastBad7Html key.
   */
  volatile String lastHtml;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Last error text shown in the title view, kept so onCreate can put it back after recreation.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
   * starts the spinner once it has found the refresh item.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; set only for playlists the manager can
   * expand.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private int toolbarSwatch;

  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  private TextView currentTimeView;
  /**
   * Display rotation when the screen was created; onPause compares the current rotation with it to
   * tell a rotation from leaving the screen.
   */
  private int initialRotation = -1; // Display.ROTATION_<N>
  private LocalBroadcastManager localBroadcastManager;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private boolean cacheServiceBound;
  private View trackInfoView;
  /**
   * On connect the playlist is offered to the service only if one already exists here; a
   * connection arriving before the playlist is built hands nothing over, and the list reaches the
   * service later through playTrack, syncPlaylist or the manager receiver.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through its serviceRef field; the cast expects the bound
      // service to be an AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioServiceBound = true;
      // hand this playlist to the audio service if it has none yet,
      // otherwise adopt the service's copy when it is the same playlist
      if (playlist != null && audioService != null) {
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist == null || oldPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(oldPlaylist)) {
          playlist = oldPlaylist;
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          // When adopting the service's copy the adapter is switched to it as well, so the rows
          // and the service read the same Playlist object.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(oldPlaylist);
          }
        }

        // A specific track from the launch intent wins over playing the first track; both flags
        // are cleared so the request runs only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    // Only the flag is cleared here; the audioService reference stays until onDestroy sets it to
    // null.
    public void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The shared cache file is selected before mergeAndDelete is called with this screen's own
      // cache file name, and both steps run on every connect.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio349528_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };

  // toggles the visibility of the current time text
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipping after each tick makes the view alternate: with blinkOn false the first tick
        // hides the time, the next shows it, and so on.
        blinkOn = !blinkOn;
      }
    }
  });

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to the audio service's local broadcasts; registered in onStart and unregistered in
   * onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // ignore the broadcast if something else besides this playlist is playing
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
        // A state change redraws every row rather than one, so both the row that was current and
        // the row that is now current get rebound.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is looked up lazily because onStop drops the cached reference.
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          // The position extra defaults to 0, so a broadcast without it resets the bar and shows
          // the formatted zero time.
          int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // the now playing text isn't used in sound clips/playlists
      } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
        // Error text goes to the title view through setStatusText, which also stores it for
        // onSaveInstanceState.
        String msg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (msg != null) {
          setStatusText(msg);
        }
      }
    }
  }

  /**
   * Receives results from the playlist manager service started by startPlaylistLoad,
   * expandPlaylist and savePlaylistToFile.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced: the service is updated only if it had no
        // playlist or held this screen's previous list, so playback of another list is left alone.
        boolean fixedPlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat and shuffle come from the stored preference and defaults, overriding whatever
        // modes the loaded list carried.
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager returns the playlist through its static current-playlist slot rather than in
        // the intent.
        Playlist loadedPlaylist = Audio349528_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: syncPlaylist moves the service's current index and playback position
          // into the new list before updateList redraws it and the list is written back to its
          // file.
          syncPlaylist(playlist);
          updateList();
          savePlaylistToFile();
          if (fixedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the list is rebuilt from the resource arrays; the
        // result arrives as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as for a loaded list, but nothing is saved here because expandPlaylist
        // already asked the manager to save after expanding.
        boolean fixedPlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio349528_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          updateList();
          if (fixedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshProgress();
      } else if ("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status name is parsed with valueOf, which throws IllegalArgumentException for a name
        // that is not a PlaylistStatus constant.
        String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          // Only an expanding error stops the spinner; loading and saving errors change nothing on
          // screen.
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Polls the service position once a second while it plays, posting itself on the seek bar; once
   * playback stops it is not rescheduled, so it has to be posted again to resume.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int currentPosition = audioService.getCurrentPosition();
        // A position of -1 means nothing is playing; the bar is given -1, which a ProgressBar
        // clamps to its minimum, and the time text reads 0:00.
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          setCurrentTimeText(TimeFormatter.format(currentPosition));
        } else {
          // indicates that audio isn't playing, so reset seek bar and time
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(positionUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds an empty base playlist carrying the id, modes and class name, parks it in the manager's
   * static slot, then asks the manager service to fill it from the four resource arrays and save
   * it to the JSON file. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast; the
   * spinner starts here and the receiver stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio349528_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The same id string is given to the list built directly in onCreate, so both build paths
    // produce playlists with one id.
    expander.id = "Audio349528/playlist_589630_617121_349528";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Playlist base = expander.build();
    Audio349528_PlaylistManager.setCurrentPlaylist(base);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349528_track_files);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349528_track_titles);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349528_track_descriptions);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349528_track_types);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio349528_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Reconciles the cache service's record of every playlist item with the files on disk and with
   * the audio service's playback state, off the main thread. It reads everything through its
   * activity field and returns whether any record changed, so onPostExecute knows whether to
   * redraw.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio349528 activity;

    @Override
    protected Boolean doInBackground(Void... voids) {
      int count;
      AudioItem item;

      boolean changed = false;
      Playlist currentPlaylist = activity.playlist;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Caching counts only on wifi: off wifi a saved item is unsaved and a DOWNLOADED item is
        // reset to NONE even when its file exists, while queued downloads restart on any
        // connection.
        boolean canCache = NetworkState.isWifi();
        boolean canDownload = NetworkState.isConnected();
        if (activity.audioService != null) {
          // When the service holds another playlist a placeholder current item is used, and every
          // isCurrent effect below is also gated on fixedPlaylist.
          boolean fixedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = fixedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          count = activity.playlist.size();
          // The loop checks isCancelled at each step so a cancel from onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // Saved items are checked for a vanished file; unsaved DOWNLOADED items are
                // promoted to saved or reset to NONE, and both DOWNLOADED outcomes set changed.
                if (cacheItem.saved) {
                  // remove saved if file has disappeared
                  if (!canCache || !activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  // mark saved if file is present
                  if (canCache && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  changed = true;
                }

                // if download is queued, restart it
                CacheState cacheState = cacheItem.state;
                if (canDownload && cacheState == CacheState.QUEUED) {
                  boolean canDownloadFile = item.isCacheable() && !item.type.isLiveStream();
                  if (canDownloadFile) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                } else
                // if cache state is PLAYING/STREAMING, and isn't the current item,
                // reset to STOPPED
                if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                    (!fixedPlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                  changed = true;
                }
              }
              // if it IS the current item, mark it as STREAMING/PLAYING/PAUSED
              if (fixedPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                        .setItemStatus(uri, CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                  }
                  changed = true;
                } else  {
                  if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          // without the audio service, only the saved state of the items is synced
          count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.saved) {
                  // remove saved property if file is missing
                  if (!canCache || !activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  // mark saved if file is present
                  if (canCache && activity.isFileCached(cacheItem.fileName)) {
                    activity.audioCacheService.setItemSaved(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only when the task was not cancelled and at least one record changed, and only if
      // the list view and its adapter exist.
      if (!isCancelled() && result.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private CacheSyncTask cacheSyncTask;

  /**
   * Records the request, then checks storage write permission. Granted: the type (1 ringtone, 2
   * notification, 3 alarm) selects the RingtoneManager type for applySound, any other type does
   * nothing, and the pending pair is cleared. Not granted: a rationale dialog or a direct request
   * is shown, with the type as request code so onRequestPermissionsResult can finish with
   * pendingIndex.
   */
  private void setSoundWithPermission(final int type, final int index) {
    pendingType = type;
    pendingIndex = index;
    // check if the read/write permission is needed and not yet granted
    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The positive button requests the permission with the still-pending type; any
                // other button, or cancelling the dialog, clears the pending pair so no stale
                // request survives.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio349528.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    break;

                  default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(Audio349528.this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case 1:
          applySound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          applySound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          applySound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * One click listener serves both buttons, which is why callers switch on the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Below API 23 this access is granted at install, so only newer systems need
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Audio349528.this);
  }

  /**
   * Opens the system screen that grants this package write-settings access; the pending pair is
   * kept until onActivityResult sees REQUEST_SYSTEM_SETTINGS and either resumes through
   * setSoundWithPermission or clears it.
   */
  private void requestWriteSettings(final int type, final int index) {
    pendingType = type;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                break;

              default:
                pendingType = -1;
                pendingIndex = -1;
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the path the service maps
   * it to exists; CacheSyncTask passes cache file names here.
   */
  private boolean isFileCached(String uri) {
    boolean result = false;
    if (audioCacheService != null && uri != null && uri.length() > 0) {
      File file = new File(audioCacheService.getFilePath(uri));
      result = file.exists();
    }
    return result;
  }

  /**
   * Called by the task listeners; the UI work is posted to the handler while the task fields are
   * cleared at once, before the posted code runs. The posted code swaps the progress dialog for
   * the info dialog, scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // may be called from a background task, so the UI work is posted to the handler
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // if progress dialog is currently shown, remove it
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          applyTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLast(item.uri);
        }
      });
    }

    // cleanup
    trackInfoTask = null;
    gettingTrackInfoItem = null;
  }

  /**
   * True only for a non-null url that differs from lastHtml. Example: after a -1 failure on url u,
   * lastHtml is u, so differsFromLast(u) is false and onPrepareDialog shows empty info without
   * querying again; null also gives false.
   */
  private boolean differsFromLast(String newHtml) {
    if (newHtml != null) {
      if (!newHtml.equals(lastHtml)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills the dialog fields. Without info the title is the item title and the other sections are
   * blank, so onPrepareDialog hides them. With info the song title follows the item title after
   * two line separators, and the status block lists online or offline, current and unique
   * listeners, peak, maximum and bitrate, one per line. Artist, album and year stay blank in both
   * cases.
   */
  private void applyTrackInfo(AudioItem item, TrackInfo2 newTrackInfo) {
    // TrackInfo2.empty() is compared by reference, so only that exact placeholder object counts as
    // no info.
    if (newTrackInfo == null || newTrackInfo == TrackInfo2.empty()) {
      trackInfoTitle = item.title;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoShoutcast = "";
    } else {
      String br = System.getProperty("line.separator");
      if (newTrackInfo.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + br + br + newTrackInfo.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      // A non-zero status picks the online text, zero the offline text.
      trackInfoShoutcast = getString(newTrackInfo.status != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline) + br +
          getString(R.string.metadata_current_listeners, newTrackInfo.currentListeners,
              newTrackInfo.uniqueListeners) + br +
          getString(R.string.metadata_peak_listeners, newTrackInfo.peakListeners) + br +
          getString(R.string.metadata_max_listeners, newTrackInfo.maxListeners) + br +
          getString(R.string.metadata_bitrate, newTrackInfo.bitrate);
    }
    trackInfoDescription = item.description;
  }

  /**
   * Points the service at newPlaylist. If the service has no list it is handed over directly. If
   * the service list neither matches the current list nor shares an id with the new one, the
   * method returns and the service is left alone. Otherwise the service's current track and
   * playback position are carried into the new list first.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The match test is against the playlist field, which the manager receiver sets to
        // newPlaylist just before calling here.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // carry the service's current track over to the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the service's current item;
          // otherwise that item is looked up in the new list, first as an item and then by uri.
          // Example: a track at index 3 that sits at index 5 after reloading is found by indexOf,
          // and 5 becomes current.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // An index of -1, from a failed lookup or no current item, leaves the new list's current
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
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row saved by saveListIndex, or 0 if none. A pending auto-play request runs only when the
   * service is stopped, or paused on a different list, so running playback of this list is not
   * interrupted; the request is cleared either way.
   */
  private void updateList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349528));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    if (pref != null) {
      int index = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // if update is being called after the playlist manager has loaded a playlist,
    // and a track has been requested to play, start it now
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean fixedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !fixedPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      } else if (autoPlayFirst) {
        boolean fixedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !fixedPlaylist)) {
          playTrack(0);
        }
        autoPlayFirst = false;
      }
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF; valueOf throws for a stored name that is not
   * a RepeatMode. The playlist and service are consulted only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences pref = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
    if (pref != null) {
      mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Returns SEQUENTIAL, which expandPlaylist, onCreate and the manager receiver copy into every
   * playlist they build.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Stores the first fully visible row so updateList can scroll back to it; NO_POSITION, as with
   * an empty list, is stored as 0. commit writes synchronously, so the value is stored before this
   * returns.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIndex == RecyclerView.NO_POSITION) {
        firstIndex = 0;
      }
      SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * Shows refresh progress by expanding the refresh item's action view; before the options menu
   * exists the request is remembered in startProgressWhenReady.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if present and drops any deferred request, so a later menu creation
   * does not start a spinner.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * After the write-settings screen, granted access re-enters setSoundWithPermission so the
   * storage permission is checked next; refused access drops the pending request. Both pending
   * values must be set for the request to resume.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          setSoundWithPermission(pendingType, pendingIndex);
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

  // button click
  @Override
  public void onClick(View view) {
    // Routes the player buttons. Play, pause and stop go to the service as intents built from its
    // own action names and class; previous and next go to the service only when it holds this
    // playlist.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the service this list and starts at its current index, or at 0 when there is
        // no list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, Audio349528.this, audioService.getClass());
          final int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", startIndex);
          // set the player type for this activity
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", PLAYER_TYPE);
          startService(intent);

          getEventKey();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio349528");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio349528.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio349528.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service holds another list, previous and next only move this list's current
        // index and redraw, without starting playback.
        boolean fixedPlaylist = isPlaylistPlaying();
        if (fixedPlaylist) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio349528.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        boolean fixedPlaylist = isPlaylistPlaying();
        if (fixedPlaylist) {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio349528.this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          mode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing each step and
        // showing its message.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            applyRepeatMode(mode, getString(R.string.repeat_is_off));
            break;

          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            applyRepeatMode(mode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            applyRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * The item id carries the playlist index set in onCreateItemContextMenu and the group picks the
   * action; -1 marks an item that is not one of these rows. A group whose action did not run
   * breaks out and still returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    switch (group) {
      // Ringtone, notification and alarm first need write-settings access, then storage
      // permission; each case returns true as soon as either flow starts.
      case MENU_GROUP_RINGTONE:
        if (showRingtoneItem) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, index);
          } else {
            requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, index);
          }
          return true;
        }
        break;

      case MENU_GROUP_NOTIFICATION:
        if (showNotificationItem) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
          } else {
            requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
          }
          return true;
        }
        break;

      case MENU_GROUP_ALARM:
        if (showAlarmItem) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_WRITE_STORAGE_ALARM, index);
          } else {
            requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, index);
          }
          return true;
        }
        break;

      // Shares a text description of the row; an item with no describable text falls back to the
      // app name.
      case MENU_GROUP_SHARE:
        if (showShareItem) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String text = describeItem(audioItem);
              if (text.length() == 0) {
                String name = AppNames.getName(this, appNameId);
                text = getString(R.string.listening_to, name);
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog starts
      // the actual query.
      case MENU_GROUP_INFO:
        // show the track info for the selected item
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            gettingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // Downloads the item and plays it when ready. A play intent for this track, carrying player
      // type, playlist id, manager prefix, title and a pending intent that reloads the saved
      // playlist, is wrapped in a pending intent for the cache service to fire. Each pending
      // intent gets a fresh request code because, with flags 0, getService returns an existing
      // matching pending intent with its old extras, and extras do not count in that match.
      case MENU_GROUP_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            int playRequestCode = RequestCodes.next();
            final Playlist activePlaylist = playlist;
            String trackTitle = audioItem.title;
            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", PLAYER_TYPE);
            if (activePlaylist != null) {
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", activePlaylist.id);
            }
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                Audio349528_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audio349528_PlaylistManager.createLoadIntent(this, "Audio349528_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            // the cache service starts playback once the download is ready
            PendingIntent autoplayIntent =
                PendingIntent.getService(this, playRequestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // if cache isn't running, schedule download to start it
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
            } else {
              Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(intent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio349528");
            return true;
          }
        }
      }
      break;

      // Queues a plain download without playback, directly when the cache service is bound or by
      // starting it with a DOWNLOAD intent.
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.uri);
            } else {
              Intent intent =
                  new Intent(
                      "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the group breaks out.
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;

      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_ALT:
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio349528");
        // playTrack() will update adapter
        return true;

      // Pause and stop act only on the row that is the current track of the service's list; other
      // rows break out without effect.
      case MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null) {
          boolean fixedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (fixedPlaylist && playlist.isCurrentIndex(index)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, Audio349528.this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null) {
          boolean fixedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (fixedPlaylist && playlist.isCurrentIndex(index)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, Audio349528.this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;

      // Restart rewinds the current track to 0 and clears its stored progress; for any other row
      // only the cached progress is cleared. isCurrentTrack ends up meaning that something
      // changed, which triggers the redraw.
      case MENU_GROUP_RESTART:
        if (audioService != null && playlist != null) {
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (isCurrentTrack) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
            }
            isCurrentTrack = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
              isCurrentTrack = true;
            }
          }
          if (isCurrentTrack) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      // Deletes the cached file through the bound service, or starts the cache service with a
      // DELETE intent.
      case MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
              return true;
            } else {
              Intent intent =
                  new Intent(
                      "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
              startService(intent);
              return true;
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
   * Sets up the list, restores dialog and status state, then obtains a playlist: a load through
   * the manager when the tracks are expandable, a direct build from resource arrays otherwise, or
   * nothing new while the manager is still busy, in which case a broadcast received after onStart
   * fills the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio349528_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Keeps a value already set; -1 marks it unset.
    if (appNameId == -1) {
      appNameId = AppNames.getDefaultIndex(this);
    }
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      // Restores the last failed stream url so a stream that failed before recreation is not
      // queried again.
      lastHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending info item counts as restoring, so the load below uses a maximum age of
      // 0.
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A launch extra can request a track to play once the playlist and the service are both ready.
    Intent startIntent = getIntent();
    if (startIntent != null) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    if (!Audio349528_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio349528_track_types, R.array.Audio349528_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // While the info dialog is shown or being restored the load passes 0 instead of one day,
        // 86,400,000 ms.
        long maxAge =
            (showingTrackInfo || restoringTrackInfo) ?
                0 :
                DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
        startPlaylistLoad(maxAge);
      } else {
        // Tracks that need no expansion are built synchronously from the four resource arrays,
        // using the same id as expandPlaylist, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio349528/playlist_589630_617121_349528";
        Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio349528_track_files,
            R.array.Audio349528_track_titles, R.array.Audio349528_track_descriptions,
            R.array.Audio349528_track_types);
        trackExpander.source = Playlist.PlaylistSource.MANUAL;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.className = getClass().getName();
        playlist = trackExpander.build();
        updateList();
      }
    } else {
      // The manager is busy from an earlier instance: the expansion flags are recomputed only on a
      // fresh start, since saved state already holds them, and the spinner resumes if it is
      // expanding.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio349528_track_types, R.array.Audio349528_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio349528_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }
  }

  /**
   * Builds the progress dialog and the info dialog. The info dialog's view is kept in
   * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog stops the running query and clears its item; with
                // no task running it does nothing.
                if (trackInfoTask != null) {
                  // cancel the task - prevents listeners from firing
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  gettingTrackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        return progressDialog;
      }

      case DIALOG_TRACK_INFO: {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Both dismissal paths clear showingTrackInfo so the dialog is not
                        // restored after recreation.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();

      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * Inflates the menu, keeps or removes the share and refresh items, and remembers the refresh
   * item for the spinner; a spinner request made before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  /**
   * Stops playback when the screen is destroyed for good; during a configuration change
   * configChanging is true and playback continues. Any running info query is cancelled.
   */
  @Override
  protected void onDestroy() {
    if (audioService != null && !configChanging && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, Audio349528.this, audioService.getClass());
      startService(intent);
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // The current-track item only shows a message.
      case R.id.goto_current_track:
        Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio349528.this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
        break;

      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
        break;

      // Repeat menu items need a playlist and apply the mode without a message; without a playlist
      // they fall through to the superclass.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
          applyRepeatMode(repeat, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
          applyRepeatMode(repeat, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
          applyRepeatMode(repeat, null);
          handled = true;
        } else {
          handled = false;
        }
        break;

      // Builds share text: with the service active, the now-playing text unless empty or the
      // no_track placeholder, plus the uri of a remote current item; otherwise the description of
      // this list's current item; and the app name when nothing else gives text.
      case R.id.share:
        String text = null;
        if (audioService != null && audioService.isActive()) {
          String currentTrack = audioService.getNowPlayingText();
          if (currentTrack != null && currentTrack.length() > 0 &&
              !currentTrack.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, currentTrack);
          } else {
            text = "";
          }
          AudioItem remoteItem = audioService.getCurrentItem();
          if (remoteItem != null && remoteItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += remoteItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = describeItem(playlist.getCurrentItem());
        }
        if (text == null || text.length() == 0) {
          String name = AppNames.getName(this, appNameId);
          text = getString(R.string.listening_to, name);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;

      // The scroll position is saved before expanding so updateList can return to it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh: {
        saveListIndex();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio349528");
        handled = true;
      }
      break;

      default:
        handled = false;
        break;
    }
    // Unhandled items go to the superclass; handled ones return true.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    return false;
  }

  /**
   * Stops playback when leaving the screen unless the display rotation changed. Example: created
   * at rotation 0 and turned to rotation 1, onPause sees 1 and keeps playing for the new instance.
   * configChanging is reset last, so onDestroy skips stopping only if
   * onRetainCustomNonConfigurationInstance sets it again afterwards.
   */
  @Override
  protected void onPause() {
    super.onPause();

    if (audioService != null && audioService.isPlaying()) {
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        // stop playback unless the activity is only being rotated
        if (initialRotation == rotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio349528.this, audioService.getClass());
          startService(intent);
        }
      }
    }

    saveListIndex();

    configChanging = false;
  }

  /**
   * Fills the info dialog from the saved fields, showing a section's heading, line and text only
   * when its text is non-empty, and for the progress dialog starts the query for
   * gettingTrackInfoItem. It returns early when the info dialog is not meant to be showing or its
   * view is gone.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText(
            (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                getString(R.string.track_has_no_title)));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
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
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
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
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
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
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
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

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the new description text has been laid out.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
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

    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams are queried with StreamInfoTask2 unless the url is the last one that failed,
      // in which case empty info is shown at once. Other items use AssetInfoTask on a bundled file
      // or StreamInfoTask on the uri.
      final AudioItem audioItem = gettingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          String uri = audioItem.uri;
          if (!differsFromLast(uri)) {
            showTrackInfo(audioItem, TrackInfo2.empty());
          } else {
            gettingTrackInfoItem = audioItem;
            StreamInfoTask2.DownloadListener iTask = new StreamInfoTask2.DownloadListener() {
              @Override
              public void onTrackInfo(final TrackInfo2 info) {
                showTrackInfo(audioItem, info);
              }

              @Override
              public void onError(String url, int errorCode) {
                // Only -3 and -1 keep the url, so that stream is not queried again.
                if (errorCode == -3 || errorCode == -1) {
                  lastHtml = url;
                }
              }
            };
            StreamInfoTask2 task = new StreamInfoTask2(iTask);
            trackInfoTask = task;
            task.execute(new String[]{uri});
          }
        } else {
          gettingTrackInfoItem = audioItem;
          TrackInfoListener iTask = new Audio349528TrackInfoListener(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(iTask);
            trackInfoTask = task;
            try {
              String uri = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder when one is set; an empty or
              // missing folder leaves the uri as is.
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor fd = getAssets().openFd(uri);
              task.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(audioItem, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(iTask);
            trackInfoTask = task;
            String uri = audioItem.uri;
            task.execute(new String[]{uri});
          }
        }
      } else {
        // With no item to query the progress dialog is removed; posting lets the current prepare
        // call finish first.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the repeat submenu entry for the stored mode; an unexpected value falls to the default,
   * off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // update repeat mode item
    MenuItem menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu submenu = menuItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          default:
          case OFF:
            selectedId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            selectedId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            selectedId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = submenu.findItem(selectedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes a storage permission request using pendingIndex; an empty result array, as for an
   * interrupted request, applies nothing. The pending pair is cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_WRITE_STORAGE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_WRITE_STORAGE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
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
   * On return to the screen an expandable list is refreshed from the manager's last status:
   * EXPANDED re-expands from resources, SAVED reloads the file with the one-day maximum age, and
   * any other status changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus =
          Audio349528_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // reload the saved playlist; the loaded broadcast updates the list
        startPlaylistLoad(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist if it is no older than maxAge; the answer
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent(
        "com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.action.LOAD",
        null,
        this,
        Audio349528_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio349528_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the playlist is placed in the manager's static slot
   * before the service starts.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent(
        "com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.action.SAVE",
        null, this,
        Audio349528_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio349528_playlist.json");
    Audio349528_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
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
   * Called during a configuration change after onPause and before onDestroy, so setting the flag
   * here lets onDestroy and onUserLeaveHint leave playback running.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate restores, under the same keys; the info item is stored only while a
   * query is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll offset is read live from the dialog so the reopened dialog returns to the
        // same spot.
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
   * Reads the player type, binds the audio service once, and registers the three local receivers;
   * each receiver field is null after onStop, so they are registered again on every start.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent startIntent =
          new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, Audio349528.this,
              SoundboardService.class);
      // set the player type for this activity
      startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", PLAYER_TYPE);
      // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onStop unbinds it.
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio349528.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds and unregisters. The cached title view and seek bar are dropped so they are
   * looked up again, and the spinner is stopped.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio349528_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioBindRequested = false;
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

    stopRefreshProgress();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio349528_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int bodySwatch) {
    // -1 means no swatch, so the previous color is kept.
    if (swatch != -1) {
      toolbarSwatch = swatch;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Leaving by user choice, such as the home key, stops playback unless a configuration change is
   * under way.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null && !configChanging && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, Audio349528.this, audioService.getClass());
      startService(intent);
    }
  }

  /**
   * Checks that external storage is mounted, that the index is valid, that the item is not a live
   * stream and, for ringtones, that the device has a phone; then SetRingtoneService receives the
   * item, the playlist folder and the RingtoneManager type. A failed check shows a message
   * instead.
   */
  private void applySound(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem trackItem = null;
        if (playlist.isValidIndex(position)) {
          trackItem = playlist.getItem(position);
        }
        if (trackItem != null) {
          boolean isLiveStream = trackItem.type.isLiveStream();
          if (isLiveStream) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else {
            // a ringtone needs a phone; notification/alarm sounds don't
            if (!hasPhoneCapability() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", trackItem);
              intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(
              this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Only PHONE_TYPE_NONE reports no phone; if no TelephonyManager is returned the device is
   * treated as having one.
   */
  private boolean hasPhoneCapability() {
    TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }

  /**
   * Builds the share text: the title with any album, artist and year in parentheses, then the uri
   * for remote items; without a title, the uri alone. Example: title Boom with only artist Zed
   * gives Boom (Zed). The result is always wrapped in the listening_to string, even when the text
   * is empty.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          String info = title + " (";
          if (hasAlbum) {
            info += album;
            if (hasArtist) {
              info += ", " + artist;
            }
            if (hasYear) {
              info += ", " + year;
            }
          } else if (hasArtist) {
            info += artist;
            if (hasYear) {
              info += ", " + year;
            }
          } else if (hasYear) {
            info += year;
          }
          info += ")";
          title = info;
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        text = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Negative indexes are ignored; otherwise the tapped row plays.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) {
      return;
    }

    playTrack(index);

    getEventKey();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio349528");
  }

  /**
   * Builds a row's menu with the index as each item's id; the ringtone entry appears only on
   * devices with a phone, matching the check in applySound.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (showRingtoneItem) {
        // check for phone first
        if (hasPhoneCapability()) {
          menu.add(MENU_GROUP_RINGTONE, index, 0,
              R.string.audio_context_menu_ringtone);
        }
      }
      if (showNotificationItem) {
        menu.add(MENU_GROUP_NOTIFICATION, index, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmItem) {
        menu.add(MENU_GROUP_ALARM, index, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (showShareItem) {
        menu.add(MENU_GROUP_SHARE, index, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Applies the mode to the service, the playlist and the preference file getRepeatMode reads. One
   * Toast is reused, so each new message replaces the text of the same toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // store mode to shared pref
    SharedPreferences pref = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * Stores the text for onSaveInstanceState and writes it to the title view, looking the view up
   * again after onStop or playTrack cleared it.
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

  /**
   * The time view is looked up once and then cached.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Moves this list's current index, takes the item from the adapter, then hands the list to the
   * service and sends play with the index. Without an adapter or a service nothing plays, though
   * the current index has already moved.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio349528.this, audioService.getClass());
        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
        startService(playIntent);
        trackTitleView = null; // so it updates from AudioItem
        if (!audioServiceBound) {
          audioBindRequested = true;
          // bind to the service so broadcasts are enabled
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Checks only that the service holds a list isSamePlaylist matches to this one; playback state
   * is not consulted, so a paused or stopped service still counts.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }
}
