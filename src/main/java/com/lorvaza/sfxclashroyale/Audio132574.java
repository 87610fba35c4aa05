/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service,
 * plus a cache service and a playlist-manager service reached by intents. onCreate either builds
 * the playlist directly from resource arrays or asks the playlist manager to load or expand it.
 * The manager's results come back as local broadcasts, and PlaylistManagerReceiver swaps in the
 * new playlist, hands it to the audio service and refreshes the adapter. onStart binds the
 * playback service and registers the receivers, and onStop undoes both. Context-menu actions set
 * ringtone, notification or alarm sounds after the write-settings and storage permission steps,
 * share items, show track-info dialogs, or control cache downloads and playback.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshAdapter, so row taps and long-presses come back to
 * onItemClick and onCreateItemContextMenu here.
 */
public class Audio132574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean sLoadOnStart = true;

  /**
   * A single checker is shared by every instance of this activity; isParentReachable passes it
   * this activity and the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Task to check our cache and update the status of items in
   * our audio list accordingly.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {

    /**
     * Must be assigned before the task is executed, because doInBackground dereferences owner
     * without a null check.
     */
    Audio132574 owner;

    /**
     * Compares each playlist row with the cache service's records and the audio service's playback
     * state, and returns Boolean.TRUE when any record was changed, so that onPostExecute knows to
     * redraw the list.
     */
    @Override
    protected final Object doInBackground(Object[] voids) {
      boolean result = false;

      // Without a playlist or a cache service there is nothing to reconcile, so the task reports
      // no change.
      if (owner.playlist == null || owner.audioCacheService == null) {
        if (owner.playlist != null) {
          AudioCacheService service = owner.audioCacheService;
        }
        return new Boolean(result);
      }

      // The on-disk existence check below runs only when isWifi() is true; when it is false,
      // cacheValid stays false, so every saved item is marked unsaved and every downloaded item is
      // reset to NONE. checkQueued only gates the start of queued downloads.
      boolean checkOnline = NetworkState.isWifi();
      boolean checkQueued = NetworkState.isConnected();

      // With no playback service, only the saved and downloaded flags are reconciled; no row can
      // be playing, so the PLAYING, STREAMING and PAUSED states are left as they are.
      if (owner.audioService == null) {
        // Audio service not bound: only check the cached files.
        int count = owner.playlist.size();
        for (int i = 0; i < count; i++) {

          // Checked on every row so that cancel(true) from onStop ends a long scan early;
          // onPostExecute also skips the redraw after a cancel.
          if (isCancelled()) {
            break;
          }

          AudioItem item = owner.playlist.getItem(i);
          String from_uri;

          if (item == null) {
            continue;
          }
          from_uri = item.uri;

          // Rows the cache has never seen have no record to correct.
          if (!owner.audioCacheService.hasItem(from_uri)) {
            continue;
          }

          CacheItem cacheItem = owner.audioCacheService.getCacheItem(from_uri);

          // A saved item stays saved only if its file name is non-empty and the file exists under
          // the cache service's path; otherwise the saved flag is cleared and the change is
          // reported.
          if (cacheItem.saved) {
            boolean cacheValid = false;
            if (checkOnline) {
              // Make sure the cached file exists on disk.
              if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0  &&
                  new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                cacheValid = true;
              }
            }
            if (!cacheValid) {
              owner.audioCacheService.setItemSaved(from_uri, false);
              result = true;
            }
            continue;
          }

          // A downloaded but not yet saved item is promoted to saved when its file exists, or
          // reset to NONE when it does not; both outcomes count as a change.
          if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            // Item is downloaded. Make sure its cache file exists.
            boolean cacheValid = false;

            if (checkOnline) {
              // Make sure the cached file exists on disk.
              if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0  &&
                  new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                cacheValid = true;
              }
            }
            if (cacheValid) {
              owner.audioCacheService.setItemSaved(from_uri, true);
            } else {
              owner.audioCacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
            }
            result = true;
            continue;
          }
        }

        return new Boolean(result);
      }

      // The audio service is bound.
      boolean usingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

      AudioItem currentService = (usingCurrentPlaylist) ?
          owner.audioService.getCurrentItem() : AudioItem.empty();

      int count = owner.playlist.size();
      for (int i = 0; i < count; i++) {
        if (isCancelled()) {
          break;
        }
        AudioItem item = owner.playlist.getItem(i);
        if (item == null) {
          continue;
        }
        String from_uri = item.uri;
        // playing marks the single row that is the service's current item in this same playlist.
        boolean playing = (usingCurrentPlaylist && item.isSameAs(currentService));

        if (owner.audioCacheService.hasItem(from_uri)) {
          CacheItem cacheItem = owner.audioCacheService.getCacheItem(from_uri);

          if (cacheItem.saved) {
            boolean cacheValid = false;
            if (checkOnline) {
              // Make sure the cached file exists on disk.
              if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0  &&
                  new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                cacheValid = true;
              }
            }
            if (!cacheValid) {
              owner.audioCacheService.setItemSaved(from_uri, false);
              result = true;
            }
          } else {
            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              // Item is downloaded. Make sure its cache file exists.
              boolean cacheValid = false;

              if (checkOnline) {
                // Make sure the cached file exists on disk.
                if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0  &&
                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                  cacheValid = true;
                }
              }
              if (cacheValid) {
                owner.audioCacheService.setItemSaved(from_uri, true);
              } else {
                owner.audioCacheService.setItemStatus(from_uri, CacheItem.CacheState.NONE);
              }
              result = true;
            }
          }

          // The state is read from the record fetched above, so updates made just before by
          // setItemSaved or setItemStatus are reflected only if the service changes that same
          // object.
          CacheItem.CacheState state = cacheItem.state;
          // Queued items are started only while connected, and only when they are cacheable and
          // not live streams.
          if (checkQueued && state == CacheItem.CacheState.QUEUED) {
            // Item is queued; start its download.
            if (item.isCacheable() && !item.type.isLiveStream()) {
              owner.audioCacheService.queueDownload(item.uri);
            }
          } else if (state == CacheItem.CacheState.PLAYING ||
              state == CacheItem.CacheState.STREAMING) {
            // Item is in the Playing or Streaming state.
            if (!playing) {
              // Item is no longer playing; mark it as Stopped.
              owner.audioCacheService.setItemStatus(from_uri, CacheItem.CacheState.STOPPED);
              result = true;
            }
          }
        }

        // Runs after the reset above, so the current row ends with STREAMING, PLAYING or PAUSED
        // from the service; if the service is neither playing nor paused, the row keeps its
        // earlier state.
        if (usingCurrentPlaylist && playing) {
          // Item is the current item of the service's playlist.
          if (owner.audioService.isPlaying()) {
            if (owner.audioService.isStreaming()) {
              owner.audioCacheService.setItemStatus(from_uri, CacheItem.CacheState.STREAMING);
            } else {
              owner.audioCacheService.setItemStatus(from_uri, CacheItem.CacheState.PLAYING);
            }
            result = true;
          } else {
            if (owner.audioService.isPaused()) {
              owner.audioCacheService.setItemStatus(from_uri, CacheItem.CacheState.PAUSED);
              result = true;
            }
          }
        }
      }

      return new Boolean(result);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the UI thread with the Boolean returned by doInBackground.
      Boolean b = (Boolean) result;
      if (isCancelled()) {
        // Prevent trying to tell the adapter to refresh.
        return;
      }

      // Only a reported change triggers notifyDataSetChanged, which redraws every row.
      if (b) {
        // There was a change to the cache. Notify our RecyclerView to refresh.
        if (owner.recyclerView != null) {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /** The audio service. */
  private AudioService audioService;

  /** The audio service receiver. */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * The audio cache service.
   */
  private AudioCacheService audioCacheService;

  /**
   * Whether we are connected to the audio cache service.
   */
  private boolean audioCacheBound;

  /**
   * Async task to check for rows we might need to update.
   */
  private PlaylistCacheSyncTask cacheSyncTask;

  /**
   * Receiver class for the RINGTONE_SET service broadcasts.
   */
  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /** The set ringtone receiver. */
  private SetRingtoneReceiver setRingtoneReceiver;

  /** The playlist manager receiver. */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /** The local broadcast manager. */
  private LocalBroadcastManager localBroadcastManager;

  /** For detail section. */
  private View trackInfoView;

  /** Cached track info to restore after rotation. */
  int trackInfoScrollY;

  /**
   * The track-info fields are filled by onTrackInfoReady, saved in onSaveInstanceState, restored
   * in onCreate, and read by onPrepareDialog for dialog 2, where a null or empty value hides that
   * row.
   */
  String trackTitle;

  String trackAlbum;

  String trackArtist;

  String trackYear;

  String trackShoutcast;

  String trackDescription;

  /**
   * The AudioItem we are currently getting info for, if any.
   */
  AudioItem gettingTrackInfoItem;

  /** AsyncTask for getting stream/track info. Don't run more than one at a time. */
  TrackInfoTask trackInfoTask;

  /**
   * Holds the URL of the last live stream whose info lookup failed with error code -1 or -3;
   * isNewHtml refuses to query that URL again. It is volatile so that a write from the task's
   * error callback is seen by later reads on other threads, and it is kept across rotation in the
   * saved state.
   */
  volatile String lastBadHtml;

  /** Whether or not the playlist can be expanded. */
  private boolean playlistExpandable;
  /** Whether the first track should be played once the service is ready. */
  private boolean autoPlayPending;
  /** The index of the track to auto-play. */
  private int autoPlayTrack = -1;

  /** The display rotation when the activity was created. */
  private int startRotation = -1;

  /** Set while the activity is being retained across a configuration change. */
  private boolean retainingInstance;

  /** The recycler view used to display the playlist. */
  protected RecyclerView recyclerView;

  /**
   * Used by saveListPosition to read the top visible row and by refreshAdapter to scroll back to
   * it.
   */
  protected LinearLayoutManager layoutManager;

  /** The refresh action. */
  private MenuItem refreshMenuItem;
  /** Whether the progress action item should be started immediately. */
  private boolean startProgressWhenReady;
  /** Whether the options menu should have a refresh action. */
  private boolean needRefreshAction;
  /** Whether the track info is showing. */
  boolean showingTrackInfo;


  /** The playlist we're using. */
  private Playlist playlist;

  private PlaylistLoader pendingPlaylistLoader;

  /** The status text. */
  private String statusText;

  /** The icon ID. */
  int appNameId = -1;
  /** The toolbar color. */
  private int toolbarColor;
  /** Id of a storage access request we've asked the user to acknowledge. */
  private int pendingStorageRequest = -1;
  /** For pending storage requests, the position of the audio item. */
  private int pendingStorageResult = -1;

  /**
   * Supplies the parent class names from a string-array resource instead of a hard-coded list.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    return resources.getStringArray(com.lorvaza.sfxclashroyale.R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared static checker with this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /** The stream player type. */
  private PlayerType playerType = PlayerType.STREAM;
  /** Our Toast instance, if any. */
  private Toast toast = null;
  private int ROTATION_UNSET = 0xDFFFFFFF;
  private int rotationDefault = ROTATION_UNSET;

  /** Whether we are bound to the audio service. */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, so that onStart does not bind a second time before
   * onServiceConnected sets serviceBound; onStop clears it along with serviceBound.
   */
  private boolean serviceStartRequested = false;

  /** Whether settting a ringtone from this playlist is allowed. */
  private boolean ringtoneAllowed = true;
  /** Whether setting a notification sound from this playlist is allowed. */
  private boolean notificationAllowed = true;
  /** Whether setting an alarm sound from this playlist is allowed. */
  private boolean alarmAllowed = true;
  /** Whether share context menu is allowed. */
  private boolean shareAllowed = false;
  /**
   * shareVisible decides whether the toolbar share action is kept in onCreateOptionsMenu;
   * shareAllowed separately gates the context-menu share entry and its handler.
   */
  private boolean shareVisible = false;

  /**
   * Looked up lazily by setStatusText and cleared in onStop and playTrackAt, so the next use finds
   * the view again in the current layout.
   */
  private TextView titleView;

  /** The seek bar. */
  private SeekBar seekBar;
  /** Whether the blinking position text is visible. */
  private boolean blinkVisible = false;
  /** The current position TextView. */
  private TextView currentTimeView;

  /** Handler for posting to the UI thread. */
  private final Handler uiHandler = new Handler();

  /**
   * Checks the repeat-mode submenu entry that matches the stored repeat mode; OFF and any unlisted
   * mode fall back to the "off" entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem modeMenu = menu.findItem(com.lorvaza.sfxclashroyale.R.id.repeat_mode);
        if (modeMenu != null) {
          SubMenu subMenu = modeMenu.getSubMenu();
          if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            int item = com.lorvaza.sfxclashroyale.R.id.repeat_mode_off;
            switch (repeatMode) {
              case ONE_TRACK:
                item = com.lorvaza.sfxclashroyale.R.id.repeat_mode_single;
                break;
              case ALL_TRACKS:
                item = com.lorvaza.sfxclashroyale.R.id.repeat_mode_all;
                break;
              default:
                break;
            }

            MenuItem menuItem = subMenu.findItem(item);
            if (menuItem != null) {
              menuItem.setChecked(true);
            }
          }
        }
    // No shuffle menu item at this time.
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returning false leaves window coloring to the superclass defaults.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** The audio service connection. */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Runs when bindService in onStart or playTrackAt succeeds; it gives the service our playlist
    // or adopts the service's copy, and then plays any track requested before the binding existed.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;

      // Get a reference to the main service class, AudioService.
      audioService = (AudioService) serviceBinder.serviceRef.get();
      // Set before the null checks, so that onStop still unbinds even when this method returns
      // early.
      serviceBound = true;

      if (playlist == null || audioService == null) {
        return;
      }

      Playlist serviceList = audioService.getPlaylist();

      // Give the service our playlist if it has none, or take over the service's
      // copy if it is the same playlist.
      if (serviceList == null || serviceList.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
      } else if (playlist.isSamePlaylist(serviceList)) {
        playlist = serviceList;
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Play the requested track now that the service is bound.
      if (autoPlayTrack >= 0) {
        playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else {
        if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Selects the shared "audio_cache.dat" store first and then merges this activity's own cache
    // file into it; the merge relies on the target store already being selected.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      audioCacheBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio132574_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Forgets any loader waiting on the cache service, since the service is gone.
      audioCacheBound = false;
      pendingPlaylistLoader = null;
    }
  };

  /** Timer for blinking the media position text. */
  private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
    // Each tick flips currentTimeView between visible and invisible, which makes the time text
    // blink; it does nothing until that view has been found.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Runnable to update seek bar. */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }

      int pos = audioService.getCurrentPosition();
      // A position of -1 means the service has no position, so the label shows "0:00" instead of a
      // formatted time.
      if (pos != -1) {
        seekBar.setProgress(pos);
        String msg = TimeFormatter.format(pos);
        if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(com.lorvaza.sfxclashroyale.R.id.time_current);
        }
        if (currentTimeView != null) {
          currentTimeView.setText(msg);
        }
      } else {
        seekBar.setProgress(pos);
        if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(com.lorvaza.sfxclashroyale.R.id.time_current);
        }
        if (currentTimeView != null) {
          currentTimeView.setText("0:00");
        }
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(seekBarUpdater, 1000);
      }
    }
  };

  /**
   * Shows a dialog asking for permission to overwrite system settings, asking the user if they'd
   * like to proceed.
   *
   * @param requestId An identifier you can use to distinguish this permission request from others.
   * @param audioItemResId The position of the audio item.
   */
  private void requestWriteSettingsPermission(final int requestId, final int audioItemResId) {
    // Save what we'll do later and ask for the required permission.
    pendingStorageRequest = requestId;
    // The pair is kept in fields because the answer arrives later in onActivityResult, after the
    // system settings screen returns.
    pendingStorageResult = audioItemResId;

    // showConfirmDialog wires the same listener to both buttons, so the switch on the button id
    // tells OK from Cancel; dismissal by back or an outside tap goes to the cancel listener.
    showConfirmDialog(getString(com.lorvaza.sfxclashroyale.R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
          case DialogInterface.BUTTON_NEGATIVE:
            // Clearing both pending values keeps a later settings result from acting on a stale
            // request.
            pendingStorageRequest = -1;
            pendingStorageResult = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // Show the UI that will let them grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The "package:" URI opens the write-settings page for this app; request code 50
            // routes the return to onActivityResult, which retries handleStoragePermission with
            // the pending pair.
            intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingStorageRequest = -1;
            pendingStorageResult = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingStorageRequest = -1;
        pendingStorageResult = -1;
      }
    });
  }

  /**
   * Returns whether the current version can write settings. If true,
   * that implies either that the current version is lower than Marshmallow,
   * or we've already been allowed to write settings.
   * @return Whether it can write settings.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Returns whether the device has telephone hardware to make calls.
   * @return Whether the device has telephone hardware to make calls.
   */
  private boolean hasTelephony() {
    // A missing TelephonyManager counts as having telephony; only a manager that reports
    // PHONE_TYPE_NONE yields false.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * requestId values 1, 2 and 3 are the context-menu group ids for ringtone, notification and
   * alarm, and they are reused as permission request codes, so onRequestPermissionsResult can
   * switch on them. With storage permission already granted, the sound is set at once and the
   * pending pair is cleared; otherwise a rationale dialog or the system prompt is shown.
   */
  private void handleStoragePermission(int requestId, int audioItemResId) {
    // Save what we'll do later and ask for the required permission.
    pendingStorageRequest = requestId;
    pendingStorageResult = audioItemResId;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; after the user sees it,
        // request the permission again.

        showConfirmDialog(getString(com.lorvaza.sfxclashroyale.R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingStorageRequest = -1;
                pendingStorageResult = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // Let them ask for the permission.
                ActivityCompat.requestPermissions(Audio132574.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingStorageRequest);
                break;
              default:
                pendingStorageRequest = -1;
                pendingStorageResult = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingStorageRequest = -1;
            pendingStorageResult = -1;
          }
        });
      } else {
        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestId);
      }
    } else {
      // Permission has already been granted.
      switch (requestId) {
        // For example, group 2 on row 5 calls setRingtoneFromItem(5, TYPE_NOTIFICATION).
        case 1:
          setRingtoneFromItem(audioItemResId, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(audioItemResId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(audioItemResId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingStorageRequest = -1;
      pendingStorageResult = -1;
    }
  }

  /**
   * Removes the share action unless shareVisible, and the refresh action unless needRefreshAction.
   * It keeps the refresh item in refreshMenuItem so that updateRefreshMenu and hideRefreshMenu can
   * expand or collapse it later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.lorvaza.sfxclashroyale.R.menu.soundboard_list_options_menu, menu);

    if (shareVisible) {
      MenuItem share = menu.findItem(com.lorvaza.sfxclashroyale.R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(com.lorvaza.sfxclashroyale.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Disable share button
      menu.removeItem(com.lorvaza.sfxclashroyale.R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(com.lorvaza.sfxclashroyale.R.id.refresh);

      // Applies a progress request made before the menu existed, for example by onCreate while the
      // manager was already expanding.
      if (startProgressWhenReady) {
        updateRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(com.lorvaza.sfxclashroyale.R.id.refresh);
    }

    // Delegates to the superclass's three-argument overload with the inflater that was used.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 50 only comes from the write-settings screen opened in
    // requestWriteSettingsPermission. If the grant now holds, handleStoragePermission runs with
    // the saved pair and may still ask for storage permission; if not, the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // We're allowed to write settings!
        if (pendingStorageRequest != -1 && pendingStorageResult != -1) {
          handleStoragePermission(pendingStorageRequest, pendingStorageResult);
        }
      } else {
        pendingStorageRequest = -1;
        pendingStorageResult = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // Codes 1 to 3 match the request ids from handleStoragePermission; the row comes from
    // pendingStorageResult, because the callback carries only the request code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted!
          setRingtoneFromItem(pendingStorageResult, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted!
          setRingtoneFromItem(pendingStorageResult, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted!
          setRingtoneFromItem(pendingStorageResult, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared for every request code, including the ones passed to the
    // superclass and the ones that were denied.
    pendingStorageRequest = -1;
    pendingStorageResult = -1;
  }

  /**
   * Called when an item in the context menu is selected. The group id
   * tells which action was chosen, the item id is the track position.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position and the group id carries the action, as added in
    // onCreateItemContextMenu; an id of -1 belongs to no row and goes to the superclass.
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int contextMenuType = item.getGroupId();

    switch (contextMenuType) {
      // Set sound cases:
      // 1 - Ringtone
      // 2 - Notification sound
      // 3 - Alarm sound
      // 4 - Share
      // 6 - Track info
      case 1:
        {
          // Setting a sound first needs the write-settings grant; only once that holds does
          // handleStoragePermission deal with storage permission and the actual change.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              handleStoragePermission(contextMenuType, id);
            } else {
              requestWriteSettingsPermission(contextMenuType, id);
            }
          }
        }
        break;
      case 2:
        {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              handleStoragePermission(contextMenuType, id);
            } else {
              requestWriteSettingsPermission(contextMenuType, id);
            }
          }
        }
        break;
      case 3:
        {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              handleStoragePermission(contextMenuType, id);
            } else {
              requestWriteSettingsPermission(contextMenuType, id);
            }
          }
        }
        break;
      case 4:
        {
          Intent shareIntent = null;
          // Trigger the Send Intent to share the selected track.
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem item2 = playlist.getItem(id);
              if (item2 != null) {
                String notes = describeItem(item2);
                // An empty description falls back to a "listening to" message built from the app
                // name chosen by appNameId.
                if (notes.length() == 0) {
                  String iconName = AppNames.getName(this, appNameId);
                  notes = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, iconName);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, notes);
              } else {
                Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
          }
        }
        break;
      case 6:
        {
          // Records the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
          // actual lookup for gettingTrackInfoItem.
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(id);
            if (item2 != null) {
              item2.type.isLiveStream();
              gettingTrackInfoItem = item2;
              showDialog(3);
            }
          }
        }
        break;
      // Downloads the item and plays it afterwards: a PLAY intent for the audio service is wrapped
      // in a PendingIntent that the cache side fires once the file is downloaded. Live streams and
      // non-cacheable items are ignored.
      case 11:
        {
          if (playlist == null) {
            break;
          }
          AudioItem item2 = playlist.getItem(id);
          if (item2 != null) {
            if (item2.isCacheable() && !item2.type.isLiveStream()) {
              // Each PendingIntent gets its own request code from RequestCodes.next(), so the
              // platform does not treat the play and load intents as the same pending intent and
              // reuse one for the other.
              int cacheRequestCode = RequestCodes.next();
              Playlist backgroundPlaylist = playlist;
              String track_name = item2.title;
              Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
              if (backgroundPlaylist != null) {
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                    backgroundPlaylist.id);
              }
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio132574_PlaylistManager.getActionPrefix());
              if (track_name != null && !track_name.isEmpty()) {
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", track_name);
              }

              // The load intent, itself wrapped as a PendingIntent, lets the audio service have
              // the playlist manager reload the saved playlist JSON when it needs the list.
              Intent loadIntent = Audio132574_PlaylistManager.createLoadIntent(
                  this,
                  "Audio132574_playlist.json");

              PendingIntent loadPendingIntent = PendingIntent.getService(
                      this,
                      RequestCodes.next(),
                      loadIntent,
                      0);

              // Make the new Intent a pending intent for the audio service to send.
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                      loadPendingIntent);

              PendingIntent pendingIntent = PendingIntent.getService(this,
                  cacheRequestCode, playIntent, 0);
              if (pendingIntent != null) {
                // With a live cache-service reference the download is requested directly;
                // otherwise a DOWNLOAD intent carries the same URI, the autoplay flag and the
                // pending PLAY intent to the service.
                if (audioCacheService != null) {
                  audioCacheService.download(item2.uri, false, true, pendingIntent);
                  // Audio service will start it once file is downloaded.
                } else {
                  Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
                  intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                  intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
              } else {
                Toast.makeText(this,
                    com.lorvaza.sfxclashroyale.R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG)
                    .show();
                // Returns before the analytics call, so a failed start is not logged as a play.
                return true;
              }
            } else {
              break;
            }
          } else {
            break;
          }
        }
        // The play is logged only after a download has been requested.
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132574");
        break;
      case 12:
        {
          if (playlist == null) {
            break;
          }
          // Queues a download without autoplay; live streams and non-cacheable items are ignored,
          // as in case 11.
          AudioItem item2 = playlist.getItem(id);
          if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(item2.uri);
            } else {
              Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        {
          // Cancelling needs the cache-service reference; unlike the download and delete cases,
          // there is no intent fallback when it is null.
          if (playlist != null && audioCacheService != null) {
            AudioItem item2 = playlist.getItem(id);
            if (item2 != null) {
              audioCacheService.cancelDownload(item2.uri);
            }
          }
        }
        break;
      // Both groups start playback of the chosen row through playTrackAt and log a play.
      case 14:
      case 15:
        playTrackAt(id);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132574");
        break;
      case 16:
        {
          boolean pauseCurrent = false;
          // Pause the current track.
          if (audioService != null && playlist != null) {
            // Pausing acts only when the service holds this same playlist and the chosen row is
            // its current index; the pause is sent as an intent with the service's pause action.
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              pauseCurrent = playlist.isCurrentIndex(id);
              if (pauseCurrent) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;
      case 17:
        {
          boolean stopCurrent = false;
          // Stop the current track.
          if (audioService != null && playlist != null) {
            // Stopping follows the same rule as pausing: this playlist and the current row only.
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              stopCurrent = playlist.isCurrentIndex(id);
              if (stopCurrent) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
              }
            }
          }
        }
        break;
      case 18:
        {
          boolean changed = false;
          if (audioService != null && playlist != null) {
            // For the current row of the active playlist this seeks the player to 0 and resets its
            // cached progress; for any other row, only the cached progress is reset. Either way
            // the list is redrawn to show the reset.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(id), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(id), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 19:
        {
          if (playlist == null) {
            break;
          }
          AudioItem item2 = playlist.getItem(id);
          if (item2 != null) {
            // Deletes the cached file directly when the service reference exists, or by a DELETE
            // intent carrying the item URI otherwise.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item2.uri);
            } else {
              Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        // If we did not handle it, let the superclass handle it.
        return super.onContextItemSelected(item);
    }
    // Every case that reaches here reports the selection as handled, even when a guard skipped the
    // action.
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item being looked up is saved so that onCreate can mark the track-info lookup as pending
    // after a restore.
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    // The key "LastBad7Html" must stay identical to the one read in onCreate, or the failed URL is
    // lost on rotation.
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog is showing and its view exists;
    // otherwise the last stored trackInfoScrollY is left unsaved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackArtist);
    savedInstanceState.putString("TrackInfoYear", trackYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Marks the activity as retained on a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // On a configuration change this runs after onPause, which reset the flag, and before
    // onDestroy, so onDestroy and onUserLeaveHint see true and leave playback running.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.lorvaza.sfxclashroyale.R.string.Audio132574_activity_title);
  }

  /**
   * Returns "soundboard_event", built from the activity type in lower case.
   */
  private static String getEventPrefix() {
    return "Soundboard".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch color was found, so the previous toolbar color is kept.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(com.lorvaza.sfxclashroyale.R.layout.audio_main);
  }

  /**
   * Sets up the list, restores saved state, reads the requested auto-play track, and then either
   * starts a playlist load, builds the playlist directly, or only tracks an operation the manager
   * already has running. Finally it records the starting display rotation.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(com.lorvaza.sfxclashroyale.R.string.Audio132574_activity_title);

    this.recyclerView = (RecyclerView) this.findViewById(com.lorvaza.sfxclashroyale.R.id.recycler);
    // Improve performance if the content of the layout is a fixed size.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // appNameId starts at -1, so the default app name index is looked up on first creation.
    if (appNameId == -1) {
      appNameId = AppNames.getDefaultIndex(this);
    }

    // Whether the track info dialog is showing or being prepared.
    boolean trackInfoPending;
    // trackInfoPending is true when the info dialog was showing or a lookup was in progress; it
    // later lowers the load's maximum age to 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        trackInfoPending = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text only when a status had been set before the restart.
      if (statusText != null) {
        setStatusText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    // Inspect the intent that started this activity, if applicable.
    Intent intent = this.getIntent();

    // An "AutoPlayTrack" extra of 3, for example, makes onServiceConnected or refreshAdapter play
    // row 3; without the extra the value stays -1 and nothing is auto-played from the intent.
    if (intent != null) {
      // -1 means no track was requested, >= 0 is the track to play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Avoid handling playlist JSON if another activity is already doing so.
    if (!Audio132574_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          com.lorvaza.sfxclashroyale.R.array.Audio132574_track_types,
          com.lorvaza.sfxclashroyale.R.array.Audio132574_track_files);

      // Expandable playlists come from the manager service. maxAge is passed on unchanged as the
      // millisecond extra, so 86400000 is 24 hours, or 0 while track info is pending.
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 86400000;
        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }
        loadPlaylistService(maxAge);
      } else {
        // Non-expandable playlists are built here from the resource arrays with the fixed id,
        // MANUAL source, the current shuffle and repeat modes, and this class name; refreshAdapter
        // then installs or updates the adapter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio132574/playlist_589630_617121_132574";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_files,
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_titles,
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_descriptions,
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_types);
        resourceExpander.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        resourceExpander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        resourceExpander.repeatMode = repeatMode;

        resourceExpander.className = getClass().getName();
        this.playlist = resourceExpander.build();

        refreshAdapter();
      }
    } else {
      // After a restore the flags come from the bundle; only a fresh start recomputes them,
      // because the manager's busy state gives no answer.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_types,
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Requests refresh progress, which is shown now or once the options menu exists.
      if (Audio132574_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }

    // Map the volume controls to the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the banner into the content ad container; onDelayedAdLoad repeats this.
    AdManager.loadBanner(this, (LinearLayout) findViewById(com.lorvaza.sfxclashroyale.R.id.contentAdLayout));

    // Read the current rotation so we can tell rotation from leaving in onPause().
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // onPause compares against this value to tell a rotation from leaving the activity.
    if (display != null) {
      startRotation = display.getRotation();
    }
  }

  @Override
  protected void onDestroy() {
    // Stops playback when the activity is really going away; during a configuration change
    // retainingInstance is true and the sound keeps playing.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }

    // Cancels any running info lookup so that its callback does not try to open dialogs on a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so that
    // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Closing it
    // by OK or cancel clears showingTrackInfo.
    if (id == 2) {

      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(com.lorvaza.sfxclashroyale.R.layout.audio_track_info, null);

      return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(com.lorvaza.sfxclashroyale.R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
    } else if (id == 3) {
      // Dialog 3 is the indeterminate "getting track info" progress. Cancelling it stops the
      // running task and removes the dialog, so the next showDialog(3) builds a fresh one and
      // onPrepareDialog starts a new lookup.
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(com.lorvaza.sfxclashroyale.R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // For dialog 2, each optional field shows its heading, divider and text when non-empty and
    // hides all three with GONE otherwise; for dialog 3 it starts the lookup that will later open
    // dialog 2.
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (!showingTrackInfo) {
        return;
      }
      if (trackInfoView == null) {
        return;
      }
      final TextView titleText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.title_text);
      if (titleText != null) {
        // An empty or missing title shows the "no title" string rather than a blank line.
        if (trackTitle != null && trackTitle.length() > 0) {
          titleText.setText(trackTitle);
        } else {
          titleText.setText(getString(com.lorvaza.sfxclashroyale.R.string.track_has_no_title));
        }
      }

      final View artistHeading = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.artist_heading);
      final View artistLine = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.artist_line);
      final TextView artistText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.artist_text);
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

      final View albumHeading = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.album_heading);
      final View albumLine = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.album_line);
      final TextView albumText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.album_text);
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

      final View yearHeading = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.year_heading);
      final View yearLine = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.year_line);
      final TextView yearText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.year_text);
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

      final View shoutcastHeading = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.shoutcast_heading);
      final View shoutcastLine = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.shoutcast_line);
      final TextView shoutcastText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.shoutcast_text);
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

      final View descriptionHeading = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.description_heading);
      final View descriptionLine = trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.description_line);
      final TextView descriptionText = (TextView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.description_text);
      if (trackDescription != null && trackDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackDescription);
          descriptionText.setVisibility(View.VISIBLE);

          // Restore the scroll position once the layout is done.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.lorvaza.sfxclashroyale.R.id.scrollview);
          if (scrollView != null) {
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
    } else if (id == 3) {
      // The dialog's subject is read from gettingTrackInfoItem, which was set by context case 6 or
      // restored in onCreate.
      final AudioItem item = gettingTrackInfoItem;
      if (item == null) {
        // That shouldn't happen, but don't break if it does.
        if (uiHandler != null) {
          // Posted rather than called at once, so the dialog is removed after the current
          // preparation returns.
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        return;
      }

      // Live streams use StreamInfoTask2 unless the URL is the last one that failed, in which case
      // the dialog goes straight to empty info and no network request is made.
      if (item.type.isLiveStream()) {
        // We are getting info for a stream.
        if (isNewHtml(item.uri)) {
          gettingTrackInfoItem = item;
          StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
            @Override
            public void onTrackInfo(final TrackInfo2 info) {
              onTrackInfoReady(item, info);
            }

            @Override
            public void onError(String url, int errorCode) {
              // Only error codes -1 and -3 mark the URL as bad; other errors leave lastBadHtml
              // unchanged, so the same stream can be queried again.
              if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
            }
          };
          StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
          trackInfoTask = streamTask;
          streamTask.execute(new String[] { item.uri });
        } else {
          onTrackInfoReady(item, TrackInfo2.empty());
        }
      } else {
        // Other items use Audio132574TrackInfoListener: asset files are read through
        // AssetInfoTask, and anything else through StreamInfoTask.
        gettingTrackInfoItem = item;
        TrackInfoListener callback = new Audio132574TrackInfoListener(this, item);

        if (item.isAsset()) {
          AssetInfoTask reader = new AssetInfoTask(callback);
          trackInfoTask = reader;
          try {
            final String track_name = item.uri;
            final String playlist_root = playlist != null ? playlist.folder : null;
            String audio_name;
            // The asset path joins the playlist folder and the item URI: folder "sounds" with URI
            // "a.mp3" gives "sounds/a.mp3", while a null or empty folder uses "a.mp3" alone.
            if (playlist_root != null && !"".equals(playlist_root)) {
              audio_name = playlist_root + "/" + track_name;
            } else {
              audio_name = track_name;
            }

            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audio_name);

            reader.execute(new AssetFileDescriptor[] { assetFileDescriptor });
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
          }
        } else {
          StreamInfoTask streamTask = new StreamInfoTask(callback);
          trackInfoTask = streamTask;
          streamTask.execute(new String[] { item.uri });
        }
      }
    }
  }

  /**
   * Answers whether a stream URL may be queried: null never may, and neither may the URL recorded
   * in lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    if (html == null) {
      return false;
    }
    if (html.equals(lastBadHtml)) {
      return false;
    }
    return true;
  }

  /**
   * Clears the task fields at once, then on the UI thread removes the progress dialog, fills the
   * track-info fields and opens dialog 2. Stream statistics end up in the shoutcast row, and the
   * item's own description ends up in the description row.
   */
  void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String LINE_SEPARATOR = System.getProperty("line.separator");
          // TrackInfo2.empty() is compared by reference, so only that exact object counts as empty
          // info.
          if (info != null && info != TrackInfo2.empty()) {
            String trackTitle = info.getSongTitle();
            if (trackTitle.length() > 0) {
              // For item title "Radio" and song title "Tune", the shown title is "Radio", two line
              // separators, then "Tune"; an empty song title leaves just "Radio".
              trackTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + trackTitle;
            } else {
              trackTitle = item.title;
            }
            Audio132574.this.trackTitle = trackTitle;

            StringBuilder builder = new StringBuilder();
            // status == 0 selects the offline text; any other value selects online.
            builder.append(getString((info.status == 0) ?
                com.lorvaza.sfxclashroyale.R.string.metadata_status_offline :
                com.lorvaza.sfxclashroyale.R.string.metadata_status_online));
            builder.append(LINE_SEPARATOR);
            String msg = getString(com.lorvaza.sfxclashroyale.R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            builder.append(msg)
                .append(LINE_SEPARATOR);
            msg = getString(com.lorvaza.sfxclashroyale.R.string.metadata_peak_listeners, info.peakListeners);
            builder.append(msg)
                .append(LINE_SEPARATOR);
            msg = getString(com.lorvaza.sfxclashroyale.R.string.metadata_max_listeners, info.maxListeners);
            builder.append(msg)
                .append(LINE_SEPARATOR);
            msg = getString(com.lorvaza.sfxclashroyale.R.string.metadata_bitrate, info.bitrate);
            builder.append(msg);
            String descriptionText = builder.toString();
            Audio132574.this.trackDescription = descriptionText;
          } else {
            Audio132574.this.trackTitle = item.title;
            trackDescription = "";
          }

          // Order matters here: the composed statistics text is copied into trackShoutcast before
          // trackDescription is overwritten with the item's own description. With empty info the
          // shoutcast row gets "" and is hidden.
          Audio132574.this.trackShoutcast = trackDescription;
          Audio132574.this.trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          // A new lookup always opens at the top of the scroll view.
          trackInfoScrollY = 0;

          Audio132574.this.showingTrackInfo = true;
          Audio132574.this.showDialog(2);
          Audio132574.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * The playlist is handed over through the manager's static current-playlist slot, which the SAVE
   * action then writes to the JSON file named in the extra.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.SAVE",
              null, this, Audio132574_PlaylistManager.class);
    String pathname = "Audio132574_playlist.json";
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", pathname);
    Audio132574_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The value is passed through unchanged as the MAX_AGE_MILLISECS extra; callers use 86400000 (24
   * hours) or 0.
   */
  private void loadPlaylistService(long maxTimeBeforeExpandingSecs) {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.LOAD",
            null, this, Audio132574_PlaylistManager.class);
    String pathname = "Audio132574_playlist.json";

    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
        pathname);
    long maxAgeMs = maxTimeBeforeExpandingSecs;
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(intent);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout) findViewById(com.lorvaza.sfxclashroyale.R.id.contentAdLayout));
  }

  /**
   * Hands the manager an empty skeleton with the fixed id, MANUAL source, modes and class name,
   * plus the resource-array ids to fill it from, and asks for a save after expanding. Refresh
   * progress runs until the EXPANDED or ERROR broadcast hides it.
   */
  private void expandPlaylist() {
    // Call the service to expand the playlist.
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio132574_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio132574/playlist_589630_617121_132574";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();

    Playlist playlistSkeleton = expander.build();

    Audio132574_PlaylistManager.setCurrentPlaylist(playlistSkeleton);

    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_files);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_titles);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_descriptions);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.lorvaza.sfxclashroyale.R.array.Audio132574_track_types);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            "Audio132574_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshMenu();
  }

  /**
   * Broadcast receiver for particular AudioService events.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored while the service plays some other playlist. STATE_CHANGED redraws
     * every row, POSITION_CHANGED moves the seek bar and time label, ERROR shows its message as
     * the status text, and the other two actions are accepted without any effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlaylistActive()) {
        return;
      }

      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(com.lorvaza.sfxclashroyale.R.id.seekbar);
        }
        if (seekBar == null) {
          return;
        }

        // A missing position extra reads as 0, which moves the bar back to the start.
        int pos = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
        seekBar.setProgress(pos);
        String msg = TimeFormatter.format(pos);

        if (currentTimeView == null) {
          currentTimeView = (TextView) findViewById(com.lorvaza.sfxclashroyale.R.id.time_current);
        }

        if (currentTimeView != null) {
          currentTimeView.setText(msg);
        }

        return;
      }

      if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }

      if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
        String errorMsg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setStatusText(errorMsg);
        }
      }
    }
  }

  /**
   * Broadcast receiver for particular PlaylistManager events.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED both adopt the manager's current playlist; NOT_LOADED starts an
     * expansion; ERROR parses a PlaylistStatus name and, for an expansion failure, stops the
     * refresh progress.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The check runs before playlist is replaced, so it compares the service's list with the
        // old playlist.
        boolean useLoadedPlaylist = false;
        // Hand the loaded playlist to the service if it has none or plays ours.
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist))) {
          useLoadedPlaylist = true;
        }
        // The stored repeat and shuffle modes are applied to the loaded playlist, so the user's
        // choices win over whatever the file held.
        final Playlist.RepeatMode repeatMode = Audio132574.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio132574.this.getShuffleMode();

        Playlist backgroundPlaylist = Audio132574_PlaylistManager.getCurrentPlaylist();
        if (backgroundPlaylist != null) {
          playlist = backgroundPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setCurrentPlaylistInline(playlist);
          refreshAdapter();

          // A freshly loaded playlist is written straight back through the manager.
          savePlaylist();

          if (useLoadedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean useExpandedPlaylist = false;
        // Hand the expanded playlist to the service if it has none or plays ours.
        if (audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist))) {
          useExpandedPlaylist = true;
        }

        final Playlist.RepeatMode repeatMode = Audio132574.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio132574.this.getShuffleMode();

        Playlist backgroundPlaylist = Audio132574_PlaylistManager.getCurrentPlaylist();
        if (backgroundPlaylist != null) {
          playlist = backgroundPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          setCurrentPlaylistInline(playlist);
          refreshAdapter();
          if (useExpandedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        hideRefreshMenu();
      } else if ("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a name that matches no constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }

    /**
     * Gives the new playlist to the audio service, keeping the service's
     * current track selected when it plays the same playlist.
     */
    private void setCurrentPlaylistInline(Playlist playlist) {
      // When the service already holds a list that differs from the activity's playlist and is not
      // the same playlist, the method returns without touching the service. Otherwise it carries
      // the current track over, copies the playback position, and installs the new list in the
      // service.
      if (audioService != null && playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
          Playlist.prepare();
          if (!servicePlaylist.matches(Audio132574.this.playlist)) {
            if (!servicePlaylist.isSamePlaylist(playlist)) {
              return;
            }
            int index = servicePlaylist.getCurrentIndex();
            // The service's index is trusted only if it still points at the service's current
            // item. Otherwise the item is looked up in the new list, first as an equal item and
            // then by URI; for example a current item moved from index 3 to 5 is found at 5.
            if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
              AudioItem current = audioService.getCurrentItem();
              if (current != null) {
                index = playlist.indexOf(current);
                if (index == -1) {
                  index = playlist.indexOfUri(current.uri);
                }
              } else {
                index = -1;
              }
            }
            // An index that was not found (-1) or is out of range leaves the new playlist's
            // current index unchanged.
            if (playlist.isValidIndex(index)) {
              playlist.setCurrentIndex(index);
            }
          }
          playlist.playbackPosition = audioService.getPlaybackPosition();
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
      }
    }
  }

  /** The audio cache service receiver. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Stores the first fully visible row under "listIndex" in this activity's preferences, where
   * refreshAdapter reads it back.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // -1 means no row is fully visible, for example before the first layout, so the top of the
    // list is stored instead.
    if (topPosition == -1) {
      topPosition = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", topPosition);

        // commit writes synchronously, so the position is on disk before the activity may be
        // killed.
        editor.commit();
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, stops the
   * cache sync task, unbinds the playback service, unregisters every local receiver, and drops the
   * cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist back to disk. Do this in a service.
    if (playlistExpandable) {
      if (!Audio132574_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceStartRequested is reset together with serviceBound, so the next onStart binds again.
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

    // Cleared because the views are looked up again on next use.
    titleView = null;
    seekBar = null;

    hideRefreshMenu();
  }

  /**
   * Leaving by the home button stops playback unless a configuration change is retaining the
   * instance.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Playback stops when the display rotation equals the one recorded in onCreate, which is taken
    // as leaving; a pause caused by rotating from ROTATION_0 to ROTATION_90, for example, keeps
    // playing.
    if (audioService != null && audioService.isPlaying()) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        int currentRotation = display.getRotation();
        // Stop playback unless the activity is only being rotated.
        if (startRotation == currentRotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
    }

    saveListPosition();

    // Cleared on every pause, so only a retain call made after this pause can keep playback alive
    // in onDestroy.
    retainingInstance = false;
  }

  /**
   * Binds the soundboard service with its start action and player type 1 unless a bind is already
   * done or requested, then registers the audio-service, ringtone and playlist-manager receivers
   * when they are absent.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Read user preferences.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      // The null checks after construction never fail, since a constructor does not return null.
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
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When coming back to an expandable playlist, the manager's saved status decides what happens:
    // EXPANDED starts a new expansion, SAVED loads with a 24-hour maximum age, and any other
    // status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio132574_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000;
        loadPlaylistService(maxAge);
      }
    }
  }

  /**
   * Play sends the service the whole playlist and its current index; pause and stop go straight to
   * the service. Previous and next go to the service when this playlist is active; otherwise they
   * move the local current index and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    final int id = view.getId();

    if (id == com.lorvaza.sfxclashroyale.R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The track index falls back to 0 only when there is no playlist.
        int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", track);
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
        startService(intent);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132574");
      }
    } else if (id == com.lorvaza.sfxclashroyale.R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == com.lorvaza.sfxclashroyale.R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == com.lorvaza.sfxclashroyale.R.id.prev) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == com.lorvaza.sfxclashroyale.R.id.next) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == com.lorvaza.sfxclashroyale.R.id.indicator_shuffle) {
      Playlist.ShuffleMode newShuffleMode;
      final String msg;

      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        msg = getString(com.lorvaza.sfxclashroyale.R.string.audio_shuffle_is_on);
      } else {
        newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        msg = getString(com.lorvaza.sfxclashroyale.R.string.audio_shuffle_is_off);
      }
    } else if (id == com.lorvaza.sfxclashroyale.R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      // Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
      // back to OFF, with a toast naming the new mode.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(com.lorvaza.sfxclashroyale.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(com.lorvaza.sfxclashroyale.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(com.lorvaza.sfxclashroyale.R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Answer whether the playlist is the one loaded in the audio service.
   *
   * @return true, if the playlist is active
   */
  private boolean isPlaylistActive() {
    // True only when the service holds a playlist that isSamePlaylist says equals ours; a missing
    // service or playlist counts as inactive.
    if (audioService == null) {
      return false;
    } else if (playlist == null) {
      return false;
    } else if (playlist.isSamePlaylist(audioService.getPlaylist())) {
      return true;
    }
    return false;
  }

  /**
   * The same listener serves OK and Cancel, so callers switch on the button id; a back press or
   * outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Marks the row as current, fetches the item through the adapter, and does nothing more if the
   * row has no item or the service is unbound. Otherwise it hands the playlist to the service and
   * sends a play intent with the index.
   */
  private void playTrackAt(int trackIndex) {
    // Mark the current track in the Playlist.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item == null) {
      return;
    }

    // Now tell the AudioService to play its service list.
    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 1;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
    startService(intent);

    titleView = null;

    // If the service was not bound yet, the same play intent is used to bind, so
    // onServiceConnected completes the setup.
    if (!serviceBound) {
      serviceStartRequested = true;
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Sets the repeat mode.
   *
   * @param repeatMode The new repeat mode to use.
   * @param message Optional message to show in a Toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode is applied to the service and the playlist, and stored as its enum name under
    // "REPEAT_MODE" so that getRepeatMode returns it later.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Persist the repeat mode.
    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());

        editor.commit();
      }
    }

    // Use Toast to briefly show a message.
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        // One Toast is created and reused, so rapid taps replace its text instead of queuing
        // several toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * The stored name defaults to "OFF". valueOf throws if the stored name is not a RepeatMode
   * constant. The playlist, service and OFF fallbacks apply only when the preferences object is
   * null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Returns SEQUENTIAL, which callers copy into new playlists and expanders.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return shuffleMode;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled starts true, and each case that does not deal with the item sets it false, which
    // passes the item to the superclass.
    boolean handled = true;

    switch (item.getItemId()) {
      case com.lorvaza.sfxclashroyale.R.id.goto_current_track:
        Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        break;
      case com.lorvaza.sfxclashroyale.R.id.refresh:
        // The list position is saved before the expansion, so refreshAdapter can scroll back once
        // the EXPANDED broadcast arrives.
        saveListPosition();

        // Have the playlist manager service expand the playlist again.
        expandPlaylist();

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio132574");
        break;
      case com.lorvaza.sfxclashroyale.R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case com.lorvaza.sfxclashroyale.R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case com.lorvaza.sfxclashroyale.R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case com.lorvaza.sfxclashroyale.R.id.shuffle_mode_off:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          handled = false;
        }
        break;
      case com.lorvaza.sfxclashroyale.R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          handled = false;
        }
        break;
      case com.lorvaza.sfxclashroyale.R.id.share:
        // Send an intent to share the current track or list context.
        String notes = "";

        // While the service is active, the share text is "listening to" the now-playing text,
        // unless that text is the "no track" placeholder, followed by the current item's URI when
        // the item is shareable. Without an active service, the playlist's current item is
        // described instead.
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(com.lorvaza.sfxclashroyale.R.string.no_track))) {
            notes = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (notes.length() > 0) {
              notes += " ";
            }
            notes += currentItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            notes = describeItem(currentItem);
          }
        }
        // With nothing to describe, the text falls back to "listening to" the app name.
        if (notes.length() == 0) {
          String iconName = AppNames.getName(this, appNameId);
          notes = getString(com.lorvaza.sfxclashroyale.R.string.listening_to, iconName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, notes);
        startActivity(shareIntent);
        break;
      case com.lorvaza.sfxclashroyale.R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      default:
        handled = false;
    }

    // Items handled here return true; the rest return whatever the superclass reports.
    if (handled) {
      return true;
    }

    if (!super.onOptionsItemSelected(item)) {
      return false;
    }

    return true;
  }

  /**
   * Stops the progress shown on the refresh action.
   */
  private void hideRefreshMenu() {
    // Collapses the refresh action if the menu exists, and cancels any progress still waiting for
    // the menu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /*
   * Shows progress on the refresh action, or remembers to do so once
   * the options menu exists.
   */
  private void updateRefreshMenu() {
    // Shows progress now if the refresh item exists; otherwise onCreateOptionsMenu applies it when
    // startProgressWhenReady is set.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Describe an AudioItem with parenthesis around the track attributes.
   *
   * @param item the item
   * @return String the description of the item
   */
  private String describeItem(AudioItem item) {
    // An item without a title is described by its URI alone. A shareable titled item gets its URI
    // after a space, for example "Boom (Ann, 99) " followed by the URI, and the result is wrapped
    // in the "listening to" string.
    String notes = "";
    if (item != null) {
      String trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }

        // Title "Boom", artist "Ann", no album, year "99" gives "Boom (Ann, 99)". Empty
        // parts are skipped along with their commas.
        if (!hasArtist && !hasAlbum && !hasYear) {
          notes = trackName;
        } else {
          notes = trackName + " (";
          if (hasArtist) {
            notes += artist;
            if (hasAlbum) {
              notes += ", " + album;
            }
            if (hasYear) {
              notes += ", " + year;
            }
          } else if (hasAlbum) {
            notes += album;
            if (hasYear) {
              notes += ", " + year;
            }
          } else if (hasYear) {
            notes += year;
          }

          notes += ")";
        }

        if (item.isShareable()) {
          notes = (notes.length() > 0) ? notes + " " : notes;
          notes += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          notes = item.uri;
        }
      }
    }

    return getString(com.lorvaza.sfxclashroyale.R.string.listening_to, notes);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio132574");
  }

  /**
   * Adds one entry per allowed action, using the action number as the group id and the row
   * position as the item id, which onContextItemSelected decodes. The ringtone entry also needs
   * telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Look up the AudioItem at the position to build the menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(com.lorvaza.sfxclashroyale.R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(4, position, 0, com.lorvaza.sfxclashroyale.R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Turns a RingtoneManager type into its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = com.lorvaza.sfxclashroyale.R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = com.lorvaza.sfxclashroyale.R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = com.lorvaza.sfxclashroyale.R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * External storage must be mounted, the row must hold an item, and live streams are refused. A
   * ringtone also needs telephony hardware. The work is then done by SetRingtoneService, which
   * receives the item, playlist folder and type.
   */
  private void setRingtoneFromItem(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            String typeName;

            typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(com.lorvaza.sfxclashroyale.R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
            return;
          }

          // A ringtone can't be set without telephone hardware.
          boolean noPhone = !hasTelephony();
          if (noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        } else {
          Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, com.lorvaza.sfxclashroyale.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getRingtoneTypeName(ringtoneType);
      Toast.makeText(this,
          getString(com.lorvaza.sfxclashroyale.R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Sets the title text.
   *
   * @param status the new title text
   */
  private void setStatusText(String status) {
    statusText = status;
    if (titleView == null) {
      titleView = (TextView) findViewById(com.lorvaza.sfxclashroyale.R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(status);
    }
  }

  /**
   * Creates the adapter once, with this activity as all three listeners, and afterwards only swaps
   * its playlist. It then scrolls to the saved list position and starts any auto-play that is due.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          com.lorvaza.sfxclashroyale.R.layout.audio_list_row_audio132574));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      boolean same;

      // Play the track requested by the starting intent.
      if (autoPlayTrack >= 0) {
        same = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only if the service is stopped, or paused on a different playlist; a
        // service paused on this same playlist is left paused. The requested track is cleared
        // either way.
        boolean canPlay = (audioService.isStopped()) ||
            (audioService.isPaused() && !same);

        if (canPlay) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        // No track was requested, so play the first one.
        same = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean canPlay = (audioService.isStopped()) ||
            (audioService.isPaused() && !same);

        if (canPlay) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }
}
