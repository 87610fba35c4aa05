/*
 * Shows a soundboard playlist in a RecyclerView and plays its tracks through a bound audio
 * service, sending it play, pause, stop, next and previous requests as intents. The playlist is
 * either built directly from resource arrays or, when those arrays make it expandable, loaded or
 * expanded by a playlist manager service whose local broadcasts replace the shown playlist and
 * hand it to the audio service. Row context menus can set a track as ringtone, notification or
 * alarm sound (after the write-settings and storage permission steps), share it, or drive a
 * separately bound cache service. A track info dialog is filled by background tasks, and its
 * state, the refresh animation and the status text survive recreation through the saved-instance
 * bundle. onStart binds the service and registers the receivers, and onStop undoes both and may
 * save the playlist, so most service-dependent calls check audioService for null first.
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
 * Acts as its own listener for the transport buttons (onClick), for row taps (onItemClick) and for
 * row context menus (onCreateItemContextMenu), all of which the PlaylistAdapter is given in
 * refreshPlaylistView.
 */
public class Audio137678 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * about this activity with the fixed "material" argument.
   */
  private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

  // Accent color index (resolved in onCreate)...
  int appNameId = -1;

  /**
   * Determine if the parent activity is directly reachable
   *
   * @return True if the parent activity is directly reachable, false otherwise.
   */
  @Override
  protected boolean isParentReachable() {
    // Delegates entirely to the shared checker, so reachability is decided by ParentChecker and
    // not by any state of this instance.
    return sParentChecker.isReachable(this, "material");
  }

  /**
   * Get names of the parent activity classes
   *
   * @return Array of parent activity class names (most immediate parent first).
   */
  @Override
  public String[] getParentClassNamesArray() {
    // The array is read from resources on every call rather than cached.
    return getResources().getStringArray(
            R.array.activity_000_classes);
  }

  /**
   * Return true if activity belongs to a master-detail object hierarchy
   *
   * @return True if activity belongs to a master-detail object hierarchy
   */
  @Override
  protected boolean isDetailActivity() {
    // Fixed answers: not a detail activity, no custom window color, toolbar enabled; the
    // superclass uses these to pick its UI model.
    return false;
  }

  /**
   * Return flag indicating if this activity supports handling custom window
   * color.
   *
   * @return A boolean.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Return flag indicating if this activity belongs in a toolbar ui model
   *
   * @return True if this activity belongs in a toolbar ui model.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /*===============================================================*
   * Constants...
   *===============================================================*/
  // Maximum age of the stored playlist before it is reloaded...
  private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400 * 1000;    // Seconds converted to milliseconds

  // Permission request codes (also used as context menu groups)...
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * These three request codes do several jobs at once: they are context menu group ids, the stored
   * pendingPermissionType, and the requestPermissions code, so onRequestPermissionsResult can map
   * a result straight back to a RingtoneManager type.
   */
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Kept apart from the 1–3 codes because it is used only with startActivityForResult for the
   * system write-settings screen and is handled in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Context menu groups...
  private static final int SHARE_SOUND = 4;
  /**
   * Context menu group ids read by onContextItemSelected; the group id alone picks the branch, so
   * these values must not repeat the request codes 1–4 above.
   */
  private static final int PLAY_GET_STREAM_INFO = 6;
  private static final int PLAY_DOWNLOAD_AND_PLAY = 11;
  private static final int PLAY_DOWNLOAD = 12;
  private static final int PLAY_DEQUEUE = 13;
  private static final int PLAY_TRACK = 14;
  private static final int PLAY_TRACK_ALT = 15;
  private static final int PLAY_PAUSE = 16;
  private static final int PLAY_STOP = 17;
  private static final int PLAY_REWIND = 18;
  private static final int PLAY_DELETE_FROM_CACHE = 19;

  /**
   * Get the analytics event name of this activity
   *
   * @return Event name.
   */
  private static String getEventName() {
    // Builds "soundboard" plus "_event", giving "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  }

  /*===============================================================*
   * Members...
   *===============================================================*/
  private static boolean sFirstRun = true;

  // String used to display in status area...
  private String statusText;

  // Permission callback members...
  private int pendingPermissionType = -1;
  /**
   * Both stay -1 when no set-sound request is pending; they are filled before a permission or
   * settings flow starts and reset to -1 once it finishes, is refused or is cancelled.
   */
  private int pendingTrackIndex = -1;

  // Player type...
  private PlayerType playerType = PlayerType.STREAM;

  // Toast (used if we need to show toast messages)...
  private Toast toast = null;

  // Display position of the audio item we are playing...
  private int lastPlayPosition = -536870913;
  private int lastDuration = -536870913;

  // Audio play service...
  private AudioService audioService;
  /**
   * serviceBound is set only by the connection callback, while bindRequested is set as soon as
   * bindService is called, so onStart does not bind a second time during the gap before the
   * callback arrives; onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioServiceReceiver audioServiceReceiver;

  // Audio cache service...
  private AudioCacheService cacheService;
  /**
   * Set by cacheConnection; while the cache service is null the download and delete actions fall
   * back to sending intents to AudioCacheService.
   */
  private boolean cacheServiceBound;
  private PlaylistLoader cacheManager;

  // Ringtone and playlist manager receivers...
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled and dropped in onStop so a sync does not keep running after the activity stops.
   */
  private CacheSyncTask cacheSyncTask;

  // Selectable actions...
  private boolean ringtoneAllowed = true;
  /**
   * These flags decide which context menu entries are added and whether picking one does anything;
   * shareIconEnabled controls the share item in the options menu.
   */
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private boolean shareIconEnabled = false;

  /**
   * Flipped by blinkTask on each run, so alternate runs show and hide the current-time view.
   */
  private boolean titleVisible = false;
  /**
   * Created when the activity object is built, so posted runnables run on that thread; task
   * callbacks use it to remove and show dialogs.
   */
  private final Handler mainHandler = new Handler();

  //=================================================================================================
  // Track info...
  //=================================================================================================
  private View trackInfoView;
  /**
   * Kept in a field so onSaveInstanceState can read the live scroll offset and onPrepareDialog can
   * restore it after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Non-null while a track info fetch is pending or running; onCreate treats a restored non-null
   * value as a reason to load the playlist with a zero maximum age.
   */
  AudioItem getTrackInfoForItem;
  TrackInfoTask trackInfoTask;

  //=================================================================================================
  // Dialog IDs...
  //=================================================================================================
  private static final int DIALOG_TRACK_INFO_ID = 2;
  /**
   * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int PROGRESS_DIALOG_ID = 3;

  // Track info stream items cache...
  volatile String lastBadHtml;

  // Playlist is expandable...
  private boolean playlistExpandable;

  // Pending request to auto-play the first track...
  private boolean autoPlayPending;

  // Set when the activity is being recreated for a configuration change...
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Refresh action...
  private MenuItem refreshMenuItem;
  /**
   * True means a refresh animation was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts it once the item is found.
   */
  private boolean progressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  // Playlist...
  private Playlist playlist;

  // Views updated from the audio service...
  private SeekBar seekBar;
  /**
   * Looked up lazily by setTimeText, setStatusText and the position receiver; onStop clears
   * trackTitleView and seekBar so the next update looks them up again.
   */
  private TextView timeCurrentView;
  private TextView trackTitleView;

  // Toolbar swatch...
  private int toolbarSwatch;

  // Display (used for rotation test)...
  private int displayRotation = -1;

  // Request to auto-play the track with the given index...
  private int autoPlayTrack = -1;

  // Play service connection...
  private ServiceConnection audioConnection = new ServiceConnection() {

    // Adopts the service's playlist when it has a non-empty one with the same identity, so both
    // sides share one current index; if the service has none or an empty one it gets ours; a
    // different non-empty service playlist is left alone. Any pending auto-play runs afterwards.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through its serviceRef; the null check below covers a
      // reference that yields no service.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // The service is told to use player type 1 with auto-play off every time this activity
            // hands it a playlist, here and in the other play paths.
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Give the adapter the service's playlist...
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }

        // Auto-play the track if requested....
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          // Play the first track and then clear the auto-play flag...
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps the old reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  // Cache service connection...
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Unlike audioConnection, this callback does not check the service for null before using it.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // Select the cache
      cacheService.selectCache("audio_cache.dat");

      // Merge and delete any download cache named with activity prefix
      cacheService.mergeAndDelete("Audio137678_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Dropping cacheManager here means it is rebuilt only after a new connection.
      cacheManager = null;
    }
  };

  /**
   * Each run toggles the current-time view between visible and invisible; the view is skipped
   * until setTimeText has found it.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Polls the service about once a second while it is playing, rescheduling itself on the seek
   * bar; it stops on its own when playback stops, the service is null or the seek bar has been
   * cleared. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Determine whether our playlist is the one loaded in the audio service
   *
   * @return True if our playlist is active
   */
  private boolean isPlaylistActive() {
    // True only when both the service and a local playlist exist and the service's playlist has
    // the same identity as ours; the receivers and the prev/next buttons use this to decide
    // whether the service should handle the request.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Get activity title for analytics objects
   *
   * @return Activity title
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    // The title resource doubles as the analytics title.
    return getString(R.string.Audio137678_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The superclass call comes first because the recycler and ad layout lookups below need the
    // content view it sets.
    super.onCreate(savedInstanceState);

    // Get broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set toolbar title
    setToolbarTitle(R.string.Audio137678_activity_title);

    /*
     * Set up the recycler view, which is faster than a list view.
     */
    recyclerView =
            (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager since the list will be a linear list
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolve the accent color if not set yet...
    if (appNameId == -1) {
      // Resolved only once, so a value already set on this instance is kept.
      appNameId = AppNames.getDefaultIndex(this);
    }

    // Initialize values from save instance state bundle...
    boolean startProgressWhenMenuReady = false;
    // Restores track info, the pending fetch and progress flags written by onSaveInstanceState;
    // every key here must match the one used there.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      getTrackInfoForItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (getTrackInfoForItem != null) {
        // A track info fetch that was in progress before recreation forces a fresh playlist load
        // further down.
        startProgressWhenMenuReady = true;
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
        // Setting the text again puts the restored status back into the track title view.
        setStatusText(statusText);
      }

      // Progress...
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // Refresh...
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // If intent has request to autoplay the selected track...
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested; a value of 0 or more is played once the service connects
      // or the playlist view is refreshed, whichever finds the service first.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Cleared on every create, so only an explicit AutoPlayTrack extra starts playback here.
    autoPlayPending = false;

    // If a playlist manager action is not in progress then we want to perform the
    // check if the playlist still needs to be loaded or expanded
    if (!Audio137678_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
              this,
              R.array.Audio137678_track_types,
              R.array.Audio137678_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Maximum age 0 makes the manager reload when track info is showing or pending; otherwise
        // a stored playlist younger than 86400 × 1000 = 86,400,000 ms (24 hours) is accepted.
        startPlaylistLoad(showingTrackInfo || startProgressWhenMenuReady ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
      } else {
        // A non-expandable playlist is built straight from the four resource arrays with the fixed
        // id, so no manager round trip is needed before the list is shown.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio137678/playlist_589630_617121_137678";
        Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                R.array.Audio137678_track_files,
                R.array.Audio137678_track_titles,
                R.array.Audio137678_track_descriptions,
                R.array.Audio137678_track_types);
        trackBuilder.source = Playlist.PlaylistSource.MANUAL;
        // Modes come from the stored preferences, so a rebuilt playlist keeps the repeat setting
        // chosen earlier.
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.className = getClass().getName();
        playlist = trackBuilder.build();
        refreshPlaylistView();
      }
    } else {

      // Set persistent flag that indicates playlist is expandable...
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio137678_track_types,
                R.array.Audio137678_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Start the progress indicator on the refresh menu item if the playlist is expanding...
      if (Audio137678_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Set volume control stream...
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

    // Attach ads and track initial display orientation
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation seen at creation is what onPause compares against to tell a rotation from
    // leaving the screen.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner again into the same layout after the superclass's delayed ad step.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Shapes the inflated menu from the flags: the share item is shown as an icon or removed, and
    // the refresh item is kept, and remembered for the animation, only when a refresh action is
    // needed.
    MenuInflater inflater = getMenuInflater();

    // Inflate custom menu...
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // Configure share icon conditionally...
    if (shareIconEnabled) {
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

    // Configure refresh icon conditionally...
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Starts an animation that was requested before the menu existed; startRefreshAnimation then
      // clears progressActive because the item is now available.
      if (progressActive) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      // Clearing refreshMenuItem keeps start/stopRefreshAnimation from touching an item that is no
      // longer in the menu.
      menu.removeItem(R.id.refresh);
    }

    // Return result...
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the appropriate repeat mode...
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        // Reads the stored mode each time the menu opens, so the checked sub-item follows changes
        // made with the repeat indicator button as well.
        Playlist.RepeatMode mode = getRepeatMode();
        // Starts from the off item so any mode other than the two below checks "off".
        int repeatModeItemId = R.id.repeat_mode_off;
        switch (mode) {

          case ONE_TRACK:
            repeatModeItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatModeItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        // Only the matching sub-item is checked; clearing the others is left to the menu's
        // checkable group behavior, if any.
        MenuItem repeatModeItemItem = repeatModeSubMenu.findItem(repeatModeItemId);
        if (repeatModeItemItem != null) {
          repeatModeItemItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // processed marks items handled here; unhandled items are offered to the superclass, and the
    // method returns false only if that also declines.
    boolean processed = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Shows the no-current-track message whatever the playback state.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;

      case R.id.refresh:
        // The list position is stored before expanding so refreshPlaylistView can scroll back to
        // it when the expanded playlist arrives.
        saveListPosition();
        startPlaylistExpand();

        // Send analytics event...
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio137678");

        processed = true;
        break;

      // Repeat items act only when a playlist exists; otherwise processed stays false and the
      // superclass gets the item.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      case R.id.share: {
        // Prefers the service's now-playing text and current shareable URI; without an active
        // service it falls back to the local current item, and then to the app name.
        String listeningToText = "";
        if ((audioService != null) && (audioService.isActive())) {
          String currentTrackName = audioService.getNowPlayingText();
          if ((currentTrackName != null) && (currentTrackName.length() > 0)) {
            // The placeholder no-track text is not shared as a track name.
            if (!currentTrackName.equals(getString(R.string.no_track))) {
              listeningToText = getString(R.string.listening_to, currentTrackName);
            }
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && (audioItem.isShareable())) {
            if (listeningToText.length() > 0) {
              // A space separates the track text from the URI only when there is text before it.
              listeningToText += " ";
            }
            listeningToText += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          listeningToText = getListeningToText(playlist.getCurrentItem());
        }

        // If not track yet then use share string for activity...
        if (listeningToText.length() == 0) {
          // Example: with no track at all the text becomes the listening_to format filled with the
          // app name for appNameId.
          listeningToText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        startActivity(sendIntent);

        processed = true;
        break;
      }

      // The shuffle cases leave processed false, so the superclass is then offered these items.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          // Stop goes through startService with the service's own stop action and class, rather
          // than a direct method call.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        processed = true;
        break;

      default:
        break;
    }

    // If this menu item is not for us then parent may handle it...
    if (!processed) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
    } else {
      return true;
    }

    // We are finished with this item...
    return false;
  }

  /**
   * The manager decides from the maximum age whether the stored JSON file is fresh enough; its
   * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillisecs) {
    Intent intent = new Intent(
            "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.LOAD",
            null,
            this,
            Audio137678_PlaylistManager.class);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            "Audio137678_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Hands the manager an empty playlist shell carrying the id, modes and class name through
   * setCurrentPlaylist, then sends the resource array ids it must expand; the shell must be set
   * before the service starts. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent(
            "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio137678_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio137678/playlist_589630_617121_137678";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio137678_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio137678_track_files);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio137678_track_titles);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio137678_track_descriptions);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio137678_track_types);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            "Audio137678_playlist.json");
    // Asks the manager to write the expanded playlist to the JSON file itself, which is why the
    // EXPANDED handler does not save again.
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // Set action bar progress...
    startRefreshAnimation();
  }

  /**
   * The playlist travels to the manager through its static current-playlist slot, not through the
   * intent, so it must be set before the SAVE intent is sent.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent(
            "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.SAVE",
            null,
            this,
            Audio137678_PlaylistManager.class);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
            "Audio137678_playlist.json");
    Audio137678_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Copy the retrieved track info into the track info dialog fields...
  private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
    // Builds the dialog fields for a live stream. Example: item title "Radio" with song title
    // "Song" gives "Radio", two line separators, then "Song"; an empty song title leaves just
    // "Radio". The Shoutcast block is five lines of status, listeners, peak, maximum and bitrate.
    String shoutcastText;
    // The empty marker is compared by reference, so only the instance returned by
    // TrackInfo2.empty() selects the bare-title branch.
    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
      String sep = System.getProperty("line.separator");
      trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? item.title + sep + sep + trackInfo.getSongTitle() : item.title);
      // Any non-zero status counts as online.
      shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
              getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
              getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
              getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
              getString(R.string.metadata_bitrate, trackInfo.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Streams carry no artist, album or year here; the empty strings make onPrepareDialog hide
    // those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * May be called from a task callback, so the field changes happen at once and the dialog work is
   * posted to the main handler.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    // Clear task stuff (both track info and progress dialog)
    trackInfoTask = null;
    getTrackInfoForItem = null;

    // Turn off progress dialog and show track info dialog
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog is shown, so the two are never
          // shown together.
          Audio137678.this.removeDialog(PROGRESS_DIALOG_ID);
          applyTrackInfo(item, trackInfo);
          // A fresh result always opens scrolled to the top; only a recreated dialog restores a
          // saved offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          Audio137678.this.showDialog(DIALOG_TRACK_INFO_ID);

          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialogs are created once per id and then reused; onPrepareDialog fills the content each time
    // one is shown.
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
        // both look up its children.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public final void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag on OK or cancel stops a later recreation from
                            // showing the dialog again.
                            showingTrackInfo = false;
                          }
                        }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).
                create();
        break;

      case PROGRESS_DIALOG_ID:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the spinner cancels the running fetch and clears the pending item, so a late
        // result is not shown; without a task it does nothing.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              getTrackInfoForItem = null;
              Audio137678.this.removeDialog(PROGRESS_DIALOG_ID);
            }
          }
        });
        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // The track info case copies the stored fields into the dialog; the progress case starts the
    // fetch for the pending item, so showing PROGRESS_DIALOG_ID is what begins the retrieval.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        // Content is filled only while showingTrackInfo is set and the view exists.
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            // An empty or null title shows the no-title string instead of a blank line.
            title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section has a heading, a divider line and a text view; all three are
          // shown when the value is non-empty and set to GONE otherwise, so no empty heading
          // remains.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }

          View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutCast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutCastHeading != null) {
              shoutCastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutCastLine != null) {
              shoutCastLine.setVisibility(View.VISIBLE);
            }
            if (shoutCast != null) {
              shoutCast.setText(trackInfoShoutcast);
              shoutCast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutCastHeading != null) {
              shoutCastHeading.setVisibility(View.GONE);
            }
            if (shoutCastLine != null) {
              shoutCastLine.setVisibility(View.GONE);
            }
            if (shoutCast != null) {
              shoutCast.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);

              // Restore the saved scroll position...
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, Audio137678.this.trackInfoScrollY);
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
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
        break;

      case PROGRESS_DIALOG_ID:
        // Start retrieving the track info for the pending item...
        final AudioItem pending = getTrackInfoForItem;
        if (pending != null) {
          // Live streams are queried with StreamInfoTask2 unless their URL is the one that last
          // failed, in which case an empty info panel is shown at once.
          if (pending.type.isLiveStream()) {
            if (isNewHtml(pending.uri)) {
              getTrackInfoForItem = pending;
              StreamInfoTask2 task = new StreamInfoTask2(
                      new StreamInfoTask2.DownloadListener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 object) {
                          showTrackInfo(pending, object);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                          // Only -3 and -1 keep the url, so that stream is not queried again.
                          if (errorCode == -3 || errorCode == -1) {
                            lastBadHtml = url;
                          }
                        }
                      });
              // Stored so the progress dialog's cancel listener and onDestroy can cancel it.
              trackInfoTask = task;
              task.execute(new String[]{
                      pending.uri
              });
            } else {
              // Force display of empty info panel
              showTrackInfo(pending, TrackInfo2.empty());
            }
          } else {
            getTrackInfoForItem = pending;
            // Shared by the asset and stream tasks for non-live items; a null info leaves artist,
            // album and year empty so their sections are hidden.
            TrackInfoListener listener = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                removeDialog(PROGRESS_DIALOG_ID);
                trackInfoTask = null;
                trackInfoTitle = pending.title;
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = pending.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                getTrackInfoForItem = null;
                showDialog(DIALOG_TRACK_INFO_ID);
              }
            };
            // Example: with playlist folder "sounds" and item uri "a.mp3" the opened asset is
            // "sounds/a.mp3"; a null or empty folder uses "a.mp3" as it is.
            if (pending.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(
                      listener);
              trackInfoTask = task;
              try {
                String filename = pending.uri;
                String folder = playlist != null ? playlist.folder : null;

                // If folder has been specified then prepend it to the file name...
                String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + filename : filename;
                task.execute(new AssetFileDescriptor[]{
                        getAssets().openFd(assetPath)
                });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                getTrackInfoForItem = null;

                // Turn off progress dialog
                if (mainHandler != null) {
                  mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                      Audio137678.this.removeDialog(PROGRESS_DIALOG_ID);
                    }
                  });
                }
              }
            } else {
              // Items that are neither assets nor live streams are read through StreamInfoTask
              // with their URI.
              TrackInfoTask task = new StreamInfoTask(
                      listener);
              trackInfoTask = task;
              task.execute(new String[]{
                      pending.uri
              });
            }
          }
        } else {
          // Turn off progress dialog
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public final void run() {
                Audio137678.this.removeDialog(PROGRESS_DIALOG_ID);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Without a menu item, progressActive stays true so onCreateOptionsMenu starts the animation
   * later; with one, the action view is expanded and the flag cleared.
   */
  private void startRefreshAnimation() {
    boolean started = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      started = true;
    }
    progressActive = !started;
  }

  /**
   * Always clears the pending flag, even when there is no menu item to collapse.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }

  /**
   * Playback stops when the activity is paused, except when the display rotation differs from the
   * one recorded in onCreate, which marks a rotation.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Stop play unless the pause is caused by a rotation
    if ((audioService != null) && (audioService.isPlaying())) {
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        if (displayRotation == rotation) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }

    // Save current list position
    saveListPosition();

    // Clear retaining state...
    retainingConfig = false;
  }

  /**
   * Applies the mode to the service and the local playlist and stores its enum name under
   * REPEAT_MODE, where getRepeatMode reads it back; commit writes synchronously. A non-empty
   * status text is shown in a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0)) {
      if ((statusText != null) && (statusText.length() > 0)) {
        // One toast is reused, so repeated taps replace its text instead of queueing new toasts.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(statusText);
          toast.show();
        }
      }
    }
  }

  /**
   * Returning from the system write-settings screen retries the pending request only if the
   * permission is now granted and a track is still pending; otherwise the pending data is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSystemSettings()) {
          if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
            requestTrackSound(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The request code is the pending type, so each case maps back to its RingtoneManager type; the
   * pending data is cleared afterwards whether or not the permission was granted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {

      case REQUEST_SET_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_SET_ALARM_SOUND:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear pending operation...
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /*---------------------------------------------------------------*
   * Click and context menu click methods...
   *---------------------------------------------------------------*/

  @Override
  public void onClick(View view) {
    // Dispatches on the view id of the tapped control; ids not listed below are ignored.
    if (view != null) {
      int id = view.getId();
      // Hands the whole playlist to the service and plays its current index, or index 0 when there
      // is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio137678");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When our playlist is the service's, the service moves to the previous track; otherwise
        // only the local index moves and the list is redrawn without playing.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.next) {
        // Same split as previous: service next when active, else a manual local advance and a
        // redraw.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
          return;
        }
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      } else if (id == R.id.indicator_repeat) {
        // Each tap moves the mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
        // toast naming the new mode.
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio137678");
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses its action as group id and the row position as item id;
    // onContextItemSelected reads both back to know what to do and for which track.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone...
      if ((ringtoneAllowed) && (hasTelephony())) {
        menu.add(REQUEST_SET_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
      }

      // Notification sound...
      if (notificationAllowed) {
        menu.add(
                REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }

      // Alarm sound...
      if (alarmAllowed) {
        menu.add(REQUEST_SET_ALARM_SOUND, position, 0,
                R.string.audio_context_menu_alarm_sound);
      }

      // Share...
      if (shareAllowed) {
        menu.add(SHARE_SOUND, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position; -1 marks an item that is not one of ours and goes to
    // the superclass.
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {

      // Setting a sound first needs the write-settings permission; with it the storage permission
      // step runs, otherwise the user is sent to the settings screen and the request resumes in
      // onActivityResult.
      case REQUEST_SET_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSystemSettings()) {
            requestTrackSound(REQUEST_SET_RINGTONE, position);
          } else {
            requestWriteSettings(REQUEST_SET_RINGTONE, position);
          }
          return true;
        }
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSystemSettings()) {
            requestTrackSound(REQUEST_SET_NOTIFICATION_SOUND, position);
          } else {
            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
          }
          return true;
        }
        break;

      case REQUEST_SET_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSystemSettings()) {
            requestTrackSound(REQUEST_SET_ALARM_SOUND, position);
          } else {
            requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
          }
          return true;
        }
        break;

      // Shares the row's track text; a missing playlist or item shows an error toast instead of
      // starting a chooser.
      case SHARE_SOUND:
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);
            if (item2 != null) {
              String listeningToText = getListeningToText(item2);
              if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

      // Showing the progress dialog is what starts the fetch, because onPrepareDialog reads
      // getTrackInfoForItem.
      case PLAY_GET_STREAM_INFO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            item2.type.isLiveStream();
            getTrackInfoForItem = item2;
            showDialog(PROGRESS_DIALOG_ID);
          }
        }
        return true;

      // For a remote, non-live item, a play intent for this track is wrapped in a PendingIntent
      // and given to the cache service to fire after the download, together with a second
      // PendingIntent that reloads the playlist.
      case PLAY_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if ((item2 != null) && (item2.isRemote()) && (!item2.type.isLiveStream())) {
            // Each PendingIntent gets its own code from RequestCodes.next(), because
            // PendingIntents with the same code and an equal intent (extras are not compared)
            // would otherwise be reused.
            int intentId = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = item2.title;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            if (currentPlaylist != null) {
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137678_PlaylistManager.getActionPrefix());

            // If title is available then preserve it so we can show it while loading...
            if ((title != null) && !title.isEmpty()) {
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
            }

            // Add extra to load the list after the current item is loaded
            Intent loadIntent = Audio137678_PlaylistManager.createLoadIntent(this, "Audio137678_playlist.json");
            intent.putExtra(
                    "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playTrackAfterCaching = PendingIntent.getService(this, intentId, intent, 0);
            // Uses the bound cache service when there is one; otherwise the same request goes out
            // as a DOWNLOAD intent with autoplay set.
            if (playTrackAfterCaching != null) {
              if (cacheService != null) {
                cacheService.download(item2.uri, false, true, playTrackAfterCaching);
              } else {
                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playTrackAfterCaching);
                startService(downloadIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // Send analytics event...
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio137678");
            return true;
          }
        }
        break;

      // Queues a plain download without playing; unbound, it sends the DOWNLOAD intent with
      // autoplay false.
      case PLAY_DOWNLOAD:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if ((item2 != null) && (item2.isRemote()) && (!item2.type.isLiveStream())) {
            if (cacheService != null) {
              cacheService.queueDownload(item2.uri);
            } else {
              Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        break;

      // Dequeuing works only through the bound cache service; there is no intent fallback.
      case PLAY_DEQUEUE:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            cacheService.cancelDownload(item2.uri);
            return true;
          }
        }
        break;

      case PLAY_TRACK:
      case PLAY_TRACK_ALT:
        playTrack(position);

        // Send analytics event...
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio137678");
        return true;

      // Pause and stop act only when this row is the current track of the playlist the service is
      // using.
      case PLAY_PAUSE:
        if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;

      case PLAY_STOP:
        if ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;

      // For the current track the service seeks to 0 and the cached progress is reset; for any
      // other track only the cached progress is reset. The list is redrawn when something changed.
      case PLAY_REWIND:
        if ((audioService != null) && (playlist != null)) {
          boolean sendUpdate = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Force seek to position 0...
            audioService.seekTo(0);

            // Store it in cache as well...
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(position), 0);
            }
            sendUpdate = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            sendUpdate = true;
          }
          if (sendUpdate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      // Deletes through the bound service, or with a DELETE intent when unbound.
      case PLAY_DELETE_FROM_CACHE:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item2.uri);
            } else {
              Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
              startService(intent);
            }
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    // Cases that break out of the switch land here, so any recognized group consumes the event
    // even when its checks failed.
    return true;
  }

  /*---------------------------------------------------------------*
   * Play service stuff...
   *---------------------------------------------------------------*/
  /*
   * Play track with the given index.
   */
  private void playTrack(int position) {
    // Sets the local current index first so the adapter shows the selection even when the service
    // is not there.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Takes the item through the adapter, so a position the adapter cannot resolve plays nothing.
    AudioItem item = (adapter != null ? adapter.getItem(position) : null);
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
      startService(intent);

      // Clear current local title...
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same play intent.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Refuses without mounted external storage, for live streams, and for ringtones on devices
   * without telephony; otherwise SetRingtoneService does the work and broadcasts its result, which
   * SetRingtoneReceiver listens for.
   */
  private void setTrackAs(int position, final int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        // Let the service set the sound; results are broadcast back...
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager is treated as having telephony; only a phone type of NONE counts as
   * none.
   */
  private boolean hasTelephony() {
    TelephonyManager tm;
    tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
   * setTrackAs passes only those three.
   */
  private String getRingtoneLabel(int type) {
    String result = "";
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  // Sync the service playlist with the given playlist...
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {

          // If the service playlist matches the new playlist then carry over
          // the track index from the previously active playlist
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if it points at the service's current item;
          // otherwise the item is searched in the new list, first as an item and then by URI.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackIndex = newPlaylist.indexOf(item);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index unchanged.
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

  // Determine if the cached file with the given path exists...
  private boolean cachedFileExists(String path) {
    // False for a null or empty path or an unbound cache service; otherwise it checks on disk the
    // path that the cache service maps the name to.
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getFilePath(path))).exists();
  }

  // Cache status synchronizer task...
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio137678 activity;

    @Override
    protected final Object doInBackground(final Object... params) {
      Playlist currentPlaylist = activity.playlist;

      // Return value...
      boolean saveIt = false;

      // Sync cache items...
      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        // Read once per run, so every item is judged against the same network state.
        boolean isWifi = NetworkState.isWifi();
        boolean isConnected = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = (isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(key)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                // An entry stays "saved" only on Wi-Fi with its file present; a downloaded entry
                // is promoted to saved under those conditions, otherwise reset to NONE.
                if (cacheItem.saved) {
                  if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemSaved(key, false);
                    saveIt = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemSaved(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                  saveIt = true;
                }
                CacheItem.CacheState state = cacheItem.state;

                // If the item is queued and we are connected then download it...
                if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isRemote() && (!item.type.isLiveStream())) {
                    activity.cacheService.queueDownload(item.uri);
                  }

                  // Otherwise, if the item is streaming or playing and it is not the current item
                  // then set the status to stopped...
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        && (!isPlaylistActive || !isCurrentItem)) {
                  activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                  saveIt = true;
                }
              }

              // Synchronize status to audio service...
              if (isPlaylistActive && isCurrentItem) {
                CacheItem.CacheState status;
                if (activity.audioService.isPlaying()) {
                  status = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                } else {
                  if (!activity.audioService.isPaused()) {
                    // Neither playing nor paused leaves the entry unchanged.
                    continue;
                  }
                  status = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(key, status);
                saveIt = true;
              }
            }
          }
        } else {
          // Without the audio service only the saved and downloaded flags are reconciled; playback
          // status is not touched.
          int size = activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.cacheService.hasItem(key)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                if (cacheItem.saved) {
                  if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemSaved(key, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemSaved(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                saveIt = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // saveIt reports whether any entry changed; onPostExecute uses it to decide on a list
      // refresh.
      return new Boolean(saveIt);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws only for a run that changed something and was not cancelled.
      Boolean refresh = (Boolean) result;
      if (!isCancelled() && (refresh) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /*---------------------------------------------------------------*
   * Update registered components with music data
   *---------------------------------------------------------------*/

  private void setStatusText(String statusText) {
    // The text is stored even when the view cannot be found, so onSaveInstanceState still saves
    // it.
    this.statusText = statusText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  @Override
  protected void onStart() {
    // Binds the service and registers the three local receivers; onStop undoes each of these, and
    // the null checks stop a second registration if onStart runs again without an onStop.
    super.onStart();

    // Get player type...
    playerType = PodcastPreferences.getPlayerType(this);

    // Start and bind the play service...
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Audio service receiver...
    if (audioServiceReceiver == null) {

      // Register receiver to handle state changes...
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Receiver to handle setting ringtones...
    if (setRingtoneReceiver == null) {

      // Register receiver to handle state changes...
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Playlist manager receiver...
    if (playlistManagerReceiver == null) {

      // Register receiver to handle state changes...
      IntentFilter filter = new IntentFilter(
              "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
              "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
              "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
              "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
              "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio137678_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }

    // Stop cache status sync task if we got one
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind play service...
    if (serviceBound) {
      // Both flags are reset so the next onStart binds again.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister receivers...
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear these members so that they cannot be used by mistake
    // when we are not receiving updates...
    trackTitleView = null;
    seekBar = null;

    // Stop progress...
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Playback stops when the activity is destroyed for good; retainingConfig keeps it playing
    // through a configuration change.
    if ((audioService != null) && (!retainingConfig) && (audioService.isPlaying())) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    // Stop get track info task if it's around
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    getTrackInfoForItem = null;

    // Clear audio service
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    // An expandable playlist is refreshed on return: an EXPANDED status expands again, and SAVED
    // loads the stored file with the 24-hour maximum age.
    super.onRestart();

    // If playlist is expandable...
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio137678_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // The playlist has been expanded, so expand it again
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // The playlist has been saved already, so load it
        startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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
  public void onSaveInstanceState(Bundle outState) {
    // Writes the keys that onCreate reads; the scroll offset is taken from the live dialog only
    // while it is showing.
    super.onSaveInstanceState(outState);

    // We save state so that track info doesn't get lost...
    if (getTrackInfoForItem != null) {
      outState.putParcelable("GettingTrackInfo", getTrackInfoForItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    // Old track info...
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        // Also stored in the field, so a dialog re-prepared without recreation opens at the same
        // offset.
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Progress...
    outState.putBoolean("StartProgressWhenActionReady", progressActive);

    // Refresh...
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Status...
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving by the home button stops playback, except during a configuration change.
    if ((audioService != null) && (!retainingConfig) && (audioService.isPlaying())) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Runs between onStop and onDestroy during a configuration change, so onDestroy sees the flag
    // set.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int colorIndex) {
    // A swatch of -1 is ignored and the previous value kept.
    if (swatch != -1) {
      toolbarSwatch = swatch;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private boolean isNewHtml(String html) {
    // False for a null URL or one equal to the last URL that failed, so that stream is not queried
    // again.
    return (html != null) && !html.equals(lastBadHtml);
  }

  /*---------------------------------------------------------------*
   * Broadcast receivers...
   *---------------------------------------------------------------*/

  // Handle playlist manager broadcasts...
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles the manager's results: LOADED and EXPANDED replace the playlist while keeping the
     * current modes, NOT_LOADED starts an expand, and ERROR stops the refresh animation for an
     * expand failure.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Playlist is loaded...
      if ("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Remember if the play service list matches our list...
        boolean playlistSame = false;
        // Computed before the playlist is replaced; a service with no playlist counts as the same
        // one.
        if ((audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistSame = true;
        }

        // Get the mode values that are currently active before we override them...
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio137678_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          // Keep the modes that are currently active...
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist hands the new list to the service when its list has the same
          // identity or it has none.
          syncServicePlaylist(playlist);

          // Show the list...
          refreshPlaylistView();

          // Save playlist to app cache
          savePlaylistToFile();

          // If the playlist has not changed then give it to the service...
          if (playlistSame) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        return;
      }
      // No usable stored file means the playlist is built again by expanding, and the expand step
      // saves it.
      if ("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // Expand (which saves)...
        startPlaylistExpand();
        return;
      }
      // Same handling as LOADED, but with no explicit save, since the expand request asked the
      // manager to save, and the refresh animation is stopped.
      if ("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Remember if the play service list matches our list...
        boolean playlistSame = false;
        if ((audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistSame = true;
        }

        // Get the mode values that are currently active before we override them...
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio137678_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;

          // Keep the modes that are currently active...
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          // Show the list...
          refreshPlaylistView();

          // If the playlist has not changed then give it to the service...
          if (playlistSame) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        // Set indeterminate progress status off for the activity...
        stopRefreshAnimation();
        return;
      }
      // Only the ERROR action reaches this block; the status name is read with Enum.valueOf, which
      // throws for a name that is not a PlaylistStatus constant.
      if (!"com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Check for special operation failure...
        String statusStr = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {

            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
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
    public void onReceive(Context context, Intent intent) {
      // Cache state changes are not handled here.
    }
  }

  /**
   * Ignores every broadcast unless our playlist is the service's, so another playlist's playback
   * does not move this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore if this playlist is not active...
      if (!isPlaylistActive()) {
        return;
      }

      // The state of the service has changed...
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

        // Update the playlist adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      // The position of the service has changed...
      else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
      }
      // The description of the now playing info has changed...
      else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      // The track has changed...
      else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      }
      /*
       * If there was an error then the play service has stopped
       * so we show the error text.
       */
      else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
        String txt = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (txt != null) {
          setStatusText(txt);
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards swaps in the new playlist, then scrolls to the
   * stored list index and runs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio137678));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to last index (if items saved from last time we were active)...
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // If an auto-play action is in progress at this time then send play intent to
    // service if stopped or if paused on a different list...
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistSame = playlist.isSamePlaylist(servicePlaylist);
        // Auto-play goes ahead only when the service is stopped, or paused on another list. A pause
        // on this same list is left alone.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && !playlistSame)) {
          playTrack(autoPlayTrack);
        }

        // Clear auto-play flag...
        autoPlayTrack = -1;
      } else if (autoPlayPending) {

        // Play the first track...
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistSame = playlist.isSamePlaylist(servicePlaylist);
        if ((audioService.isStopped()) || ((audioService.isPaused()) && !playlistSame)) {
          playTrack(0);
        }
      } else {
        return;
      }

      // Clear auto-play flag...
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row; when none is fully visible, RecyclerView.NO_POSITION is
   * stored as 0.
   */
  private void saveListPosition() {
    if (layoutManager != null) {

      // Save first visible item position...
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          editor.commit();
        }
      }
    }
  }

  /**
   * Builds the sharable text. Example: title "Roar" with artist "Knight" and no album or year
   * gives "Roar (Knight)"; a shareable item then gets a space and its URI. With no title the URI
   * alone is used, and the result always goes into the listening_to format string.
   */
  private String getListeningToText(AudioItem audioItem) {
    String currentTrackName = "";
    if (audioItem != null) {
      currentTrackName = audioItem.title;
      if ((currentTrackName != null) && (currentTrackName.length() > 0)) {
        String currentArtist = audioItem.artist;
        String currentAlbum = audioItem.album;
        String currentYear = audioItem.year;

        // Add artist, album, year if we have them...
        boolean isArtist = ((currentArtist != null) && (currentArtist.length() > 0));
        boolean isAlbum = ((currentAlbum != null) && (currentAlbum.length() > 0));
        boolean isYear = ((currentYear != null) && (currentYear.length() > 0));
        // Whatever comes first among artist, album and year opens the parentheses, and each later
        // one is joined with ", ".
        if ((isArtist) || (isAlbum) || (isYear)) {
          currentTrackName += " (";
          if (isArtist) {
            currentTrackName += currentArtist;
            if (isAlbum) {
              currentTrackName += ", " + currentAlbum;
            }
            if (isYear) {
              currentTrackName += ", " + currentYear;
            }
          } else if (isAlbum) {
            currentTrackName += currentAlbum;
            if (isYear) {
              currentTrackName += ", " + currentYear;
            }
          } else if (isYear) {
            currentTrackName += currentYear;
          }
          currentTrackName += ")";
        }

        // Add source if we have one...
        if (audioItem.isShareable()) {
          if (currentTrackName.length() > 0) {
            currentTrackName += " ";
          }
          currentTrackName += audioItem.uri;
        }
      } else {
        String currentPath = audioItem.uri;
        if ((currentPath != null) && (currentPath.length() > 0)) {
          currentTrackName = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, currentTrackName);
  }

  /**
   * Reads the stored mode name, defaulting to OFF; Enum.valueOf throws if the stored name is not a
   * RepeatMode. The playlist and service fallbacks run only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
    if (sp != null) {
      mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Returns SEQUENTIAL on every call, because mode starts non-null and so the branches below it
   * are not reached.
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
   * Determine if we can write to system settings
   *
   * @return True if we can write to system settings, and false otherwise
   */
  private boolean canWriteSystemSettings() {
    // Before API 23 (M) writing system settings is always treated as allowed.
    boolean canWriteSystemSettings = true;

    // If build is SDK 23 or later then get current state of permission setting...
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSystemSettings = Settings.System.canWrite(this);
    }

    return canWriteSystemSettings;
  }

  //=================================================================================================
  // Permissions...
  //=================================================================================================

  /**
   * Request a permission to write the track with the given index as the designated type (ringtone,
   * notification sound, or alarm sound)
   *
   * @param type Request type (ringtone, notification, or alarm)
   * @param trackIndex Index of the track
   */
  private void requestTrackSound(
          final int type,
          final int trackIndex) {

    // Set the pending permission operation information before we start our request
    // process...
    pendingPermissionType = type;
    // The pending fields are set first because the permission result, the rationale dialog or
    // onActivityResult finish the request later and need the type and track.
    pendingTrackIndex = trackIndex;

    // If permission has not been granted to write external storage then request it...
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When Android says a rationale is due, the message is shown first and the permission is
      // requested only after OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed first
        showChoiceDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the pending type, so onRequestPermissionsResult can
                        // tell which sound to set.
                        ActivityCompat.requestPermissions(
                                Audio137678.this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                pendingPermissionType);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                type);
      }
    }

    // If permission has already been granted then set the sound now
    else {

      // With storage permission already held the sound is set at once and the pending data is
      // cleared here, since no callback will follow.
      switch (type) {

        case REQUEST_SET_RINGTONE:
          setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_SET_NOTIFICATION_SOUND:
          setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_SET_ALARM_SOUND:
          setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // Clear the pending permission operation data...
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Request a permission to write system settings for the track with the given index as the
   * designated type (ringtone, notification sound, or alarm sound)
   *
   * @param type Request type (ringtone, notification, or alarm)
   * @param trackIndex Index of the track
   */
  private void requestWriteSettings(
          final int type,
          final int trackIndex) {

    // Set the pending permission operation information before we start our request
    // process...
    pendingPermissionType = type;
    // The dialog explains the need before sending the user to the system screen; refusing or
    // cancelling clears the pending request.
    pendingTrackIndex = trackIndex;

    showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the write-settings page for this package; returning from it leads to
                    // onActivityResult with REQUEST_WRITE_SETTINGS.
                    intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Show the message and provide OK and Cancel buttons
   *
   * @param message Message to show
   * @param listener Listener for both buttons
   * @param cancelListener Listener for dialog cancellation
   */
  private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves both buttons and tells them apart by the which argument; dismissing
    // the dialog calls the cancel listener.
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
