/*
 * Shows a list of sound tracks, plays them through a bound playback service and keeps the list,
 * that service, a cache service and a saved playlist file in step. When the track set is built
 * from resource arrays, onCreate assembles the playlist directly; otherwise it asks
 * Audio133222_PlaylistManager to load or expand the file, and PlaylistManagerReceiver later
 * installs the result, syncs it into the service and redraws the adapter. onStart binds the
 * service and registers the local-broadcast receivers, and onStop undoes both and saves the
 * playlist. Taps and context-menu choices become intents to the playback or cache service. Setting
 * a track as a ringtone, notification or alarm passes through write-settings and storage
 * permission prompts, which share the pendingPermissionRequest and pendingTrackIndex fields across
 * their asynchronous callbacks.
 */
package com.lorvaza.sfxclashroyale;

import android.Manifest;
import android.app.Activity;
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
 * Activity for one soundboard list; it serves as its own click listener for the transport buttons
 * and as the item-click and context-menu listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Audio133222 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Name of the saved playlist file; the same name goes into the load, save and expand requests
    * so all three act on one file.
    */
   protected static final String PLAYLIST_FILENAME = "Audio133222_playlist.json";
   /**
    * Cache index that the cache service switches to as soon as it connects.
    */
   protected static final String CACHE_FILENAME = "audio_cache.dat";
   /**
    * Secondary cache file that is merged into CACHE_FILENAME on connect and then deleted.
    */
   protected static final String TEMP_CACHE_FILENAME = "Audio133222_cache.dat";
   /**
    * Identifier assigned to every playlist this activity builds, both in onCreate and in
    * expandPlaylist.
    */
   protected static final String PLAYLIST_ID = "Audio133222/playlist_589630_617121_133222";
   /**
    * Context-menu group ids; onContextItemSelected switches on the group id, while the item id
    * carries the track position.
    */
   protected static final int CONTEXT_SET_RINGTONE = 1;
   protected static final int CONTEXT_SET_NOTIFICATION = 2;
   protected static final int CONTEXT_SET_ALARM = 3;
   protected static final int CONTEXT_SHARE = 4;
   protected static final int CONTEXT_TRACK_INFO = 6;
   protected static final int CONTEXT_CACHE_STREAM = 11;
   protected static final int CONTEXT_CACHE_DOWNLOAD = 12;
   protected static final int CONTEXT_CACHE_CANCEL = 13;
   protected static final int CONTEXT_PLAY_NOW = 14;
   protected static final int CONTEXT_PLAY_SELECTED = 15;
   protected static final int CONTEXT_PAUSE = 16;
   protected static final int CONTEXT_STOP_NOW = 17;
   protected static final int CONTEXT_REPLAY = 18;
   protected static final int CONTEXT_DELETE = 19;
   /**
    * Extra key under which the player-type value is sent to the audio services.
    */
   protected static final String AUDIO_SERVICE_EXTRA_PLAYER_TYPE = "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";
   /**
    * Action sent to AudioCacheService when the service isn't bound and a track must be downloaded
    * by intent instead of by a direct call.
    */
   protected static final String CACHE_SERVICE_ACTION_DOWNLOAD = "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD";
   protected static final String CACHE_SERVICE_ACTION_DELETE = "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE";
   /**
    * Preferences file shared with getRepeatMode and setRepeatMode, so the repeat choice outlives
    * this activity.
    */
   private static final String PREF_FILE = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Bundle key for lastBadHtml, the last stream URL whose info lookup failed.
    */
   private static final String LAST_BAD_HTML_TAG = "LastBad7Html";
   /**
    * The STATE_* keys below save the track-info dialog contents, refresh-spinner flags and status
    * text across recreation; onCreate reads back each one that onSaveInstanceState writes.
    */
   private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
   private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATE_STATUS_TEXT = "StatusText";
   private static final String PLAY_EVENT_CATEGORY = "Soundboard";
   /**
    * One day in milliseconds (24 × 60 × 60 × 1000); passed as the maximum file age when loading
    * the saved playlist.
    */
   private static final long CACHE_SYNC_MILLISECS = 86400000;
   /**
    * Managed-dialog ids used with showDialog, removeDialog and onCreateDialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Permission request codes; they double as values of pendingPermissionRequest and are mapped to
    * RingtoneManager types in requestSetAsSound and onRequestPermissionsResult.
    */
   private static final int PERMISSION_REQUEST_RINGTONE = 1;
   private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
   private static final int PERMISSION_REQUEST_ALARM = 3;
   /**
    * Activity-result code for the system write-settings screen; onActivityResult resumes the
    * pending set-as-sound request when it sees this code.
    */
   private static final int REQUEST_MANAGE_PERMISSION = 50;
   private static boolean firstLaunch = true;

   /**
    * Shared checker used by isParentReachable.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Playlist shown in the list; it can be replaced by the service's instance on connect or by a
    * freshly loaded one from the playlist manager.
    */
   private Playlist playlist;
   private PlaylistLoader playlistLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView titleView;
   /**
    * Playback service taken from the binder in audioConnection; null until connected and cleared
    * in onDestroy.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Cache service taken from the binder in cacheConnection; when it is null, the cache actions
    * fall back to starting AudioCacheService with an intent.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private int toolbarSwatch;
   private LocalBroadcastManager localBroadcast;
   /**
    * Background reconciliation task; onStop cancels it if it is running.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll offset.
    */
   private View trackInfoView;


   /**
    * Text and scroll position shown by the track-info dialog; written by fillTrackInfo or the
    * non-stream callback and saved across recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched; non-null while the progress dialog is up, and saved so
    * onPrepareDialog can start the fetch again after recreation.
    */
   AudioItem trackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * Stream URL that last failed an info lookup; it is written from the task listener callbacks,
    * and isDifferentFromLastBad reads it to skip repeat fetches.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the manager service (load or expand) rather than being
    * built inline; it gates saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Request to start at track 0 once the service and playlist are both available; consumed in
    * onServiceConnected or refreshAdapter.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
    * configuration change, so onDestroy and onUserLeaveHint can tell a rotation from a real exit
    * and keep playing.
    */
   private boolean retainedForConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Index used with AppNames for the fallback share text; -1 until onCreate fills it.
    */
   int defaultSourceId = -1;
   /**
    * Set-as-sound request kept while a permission dialog or the settings screen is open; -1 means
    * nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refresh action item; null when the menu has not been built yet or the item was removed
    * because refreshNeeded is false.
    */
   private MenuItem refreshMenuItem;

   private PlayerType streamType = PlayerType.STREAM;
   /**
    * Last text put in the title view, saved so an error message reappears after recreation.
    */
   private String statusText;
   /**
    * Single toast reused by setRepeatMode so that rapid taps replace its text instead of queuing
    * several toasts.
    */
   private Toast toast = null;
   private int unusedFlagsA = -536870913;
   private int unusedFlagsB = -536870913;

   /**
    * serviceBound tracks the live connection; serviceStartRequested stops onStart from binding a
    * second time while the first bind is still pending.
    */
   private boolean serviceBound = false;
   private boolean serviceStartRequested = false;
   /**
    * Feature switches that decide which context-menu entries exist and whether the share action is
    * offered.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = false;
   private boolean shareInActionBar = false;
   /**
    * Next visibility for the blinking time view, flipped on each blink tick.
    */
   private boolean titleVisible = false;
   /**
    * True while the track-info dialog is meant to be shown; onPrepareDialog fills the dialog only
    * when this is set, and it is saved across recreation.
    */
   boolean showingTrackInfo;
   private final Handler handler = new Handler();
   /**
    * Set when a refresh spinner was requested before refreshMenuItem existed; onCreateOptionsMenu
    * starts the spinner once the item is available.
    */
   private boolean progressPending;
   /**
    * Whether the refresh action belongs in the menu; true when the playlist comes from the manager
    * service.
    */
   private boolean refreshNeeded;
   /**
    * Screen rotation at creation; onPause compares it with the current rotation to separate
    * leaving the screen from rotating it.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, played once and then reset to
    * -1.
    */
   private int autoPlayTrack = -1;

   // ------------------------------ AudioService Connection ---------------------------/

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder)
      {
         // The binder's serviceRef holds the service; the cast to AudioService works only because
         // this connection is bound to a service of that type.
         final ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioService = (AudioService) serviceBinder.serviceRef.get();
         serviceBound = true;
         // A playlist can already be present here because onCreate may build it synchronously
         // before the bind completes.
         if (playlist != null && audioService != null)
         {
            final Playlist currentPlaylist = audioService.getPlaylist();
            // An empty or missing service playlist means nothing else is playing, so this
            // activity's list is installed without starting playback.
            if ( currentPlaylist == null || currentPlaylist.size() == 0)
            {
               // install our playlist in the already-running service
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(currentPlaylist))
            {
               playlist = currentPlaylist;
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }

            // Auto start if we have an index
            if (autoPlayTrack >= 0 )
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name)
      {
         serviceBound = false;
      }
   };

   // ------------------------------ AudioCacheService Connection ---------------------------/

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder binder)
      {
         // Switches the cache service to the persistent index and folds in entries from the
         // temporary file; the order matters because the merge targets the selected cache.
         final ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
         cacheBound = true;
         audioCacheService.selectCache(CACHE_FILENAME);
         audioCacheService.mergeAndDelete(TEMP_CACHE_FILENAME);
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name)
      {
         cacheBound = false;
         // Drops the loader along with the cache connection so neither outlives the service.
         playlistLoader = null;
      }
   };

   /**
    * Each tick shows or hides the current-time view, producing a blink while titleVisible
    * alternates.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
         }
      }
   });

   // updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Reads the position straight from the service on each run; nothing is done until the
         // service is connected and the seek bar has been looked up.
         if (audioService != null)
         {
            if (seekBar != null)
            {
               final int position = audioService.getCurrentPosition();
               // A position of -1 means the service has no position, so the bar is set to -1 and
               // the time text falls back to 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               // Reposts itself one second later only while the service reports playing, so the
               // loop ends on its own when playback pauses or stops.
               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio133222.this.progressUpdater, 1000L);
            }
         }
      }
   };

   // ------------------------------ AudioServiceReceiver ---------------------------/

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         // Broadcasts are ignored unless the service is playing this activity's playlist, so
         // another list's events cannot move this seek bar.
         final boolean currentList = isCurrentPlaylist();
         if (!currentList)
            return;

         if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
         {
            final String newState = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
            final int oldPlayer = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

            // Redraws every row so the per-track play, pause and stop indicators follow the new
            // state.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
         {
            // The views are looked up again here because onStop clears seekBar, and the receiver
            // may fire before anything else re-finds it.
            if (seekBar == null)
               seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
            {
               final int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               if (currentTimeView == null)
                  currentTimeView = (TextView) findViewById(R.id.time_current);
               if (currentTimeView != null)
                  currentTimeView.setText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
         {
            // does nothing currently
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
         {
            // setTrackTitle also stores the text in statusText, so the error is restored after
            // recreation.
            final String text = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
            if (text != null)
               Audio133222.this.setTrackTitle(text);
         }
      }
   }

   // ------------------------------ AudioCacheServiceReceiver ---------------------------/

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(final Context context, final Intent intent)
      {
      }
   }

   // ------------------------------ SetRingtoneReceiver ---------------------------/

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action))
            {
            }
         }
      }
   }

   // ------------------------------ PlaylistManagerReceiver ---------------------------/

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if ("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided before playlist is replaced so the check compares the service with the list
            // the user was looking at; a service with no playlist counts as a match.
            boolean currentList = false;
            if (audioService != null)
            {
               final Playlist servicePlaylist = audioService.getPlaylist();
               currentList = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
            }

            // Repeat and shuffle are read first and copied onto the loaded list, so a file loaded
            // from disk cannot override the user's current modes.
            final Playlist.RepeatMode currentRepeatMode = getRepeatMode ();
            final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

            // The manager hands the result over through a static holder rather than through the
            // intent.
            Playlist loadedPlaylist = Audio133222_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               // Passes the new list to the service while keeping the service's current track
               // selected; see syncServicePlaylist.
               syncServicePlaylist(playlist);

               refreshAdapter();
               // Writes the loaded list back through the manager right away, which refreshes the
               // saved file.
               savePlaylist();

               if (currentList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
         }
         else if ("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // When no usable saved file exists, the list is rebuilt from the resource arrays; that
            // request also saves the result.
            expandPlaylist();
         }
         else if ("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // This branch follows the same steps as the load branch, but it skips the save,
            // because expandPlaylist asks the manager to save after expanding, and it stops the
            // refresh spinner.
            boolean servicePlaylistMatches = false;
            if (audioService != null)
            {
               final Playlist servicePlaylist = audioService.getPlaylist();
               servicePlaylistMatches = (servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist);
            }

            final Playlist.RepeatMode currentRepeatMode = getRepeatMode ();
            final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio133222_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               playlist = loadedPlaylist;
               playlist.repeatMode = currentRepeatMode;
               playlist.shuffleMode = currentShuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               if (servicePlaylistMatches)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
            hideRefreshAction();
         }
         else if ("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status travels as an enum constant name; PlaylistStatus.valueOf throws
            // IllegalArgumentException for any other string.
            final String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  // Only an expand failure affects the UI here, because expanding is the only
                  // request that shows the refresh spinner.
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
               }
            }
         }
      }
   }

   // ------------------------------ AudioItemClickListener ---------------------------/

   @Override
   public final void onItemClick(final int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are dropped before anything is
      // played or logged.
      if (position < 0)
         return;

      playTrackAt(position);
      final String eventAction = getPlaybackEventName();
      final String eventName = getActivityTitleForAnalytics();
      // Logs a Play event under the soundboard category with a fixed action and label.
      Analytics.logEvent(PLAY_EVENT_CATEGORY, "Play", "Audio133222");
   }

   // ------------------------------ AudioContextMenuListener ---------------------------/

   @Override
   public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
   {
      // Entries are added only for a valid index; each entry's item id is the track position,
      // which onContextItemSelected uses to find the track again.
      if (playlist != null && playlist.isValidIndex(position))
      {
         final AudioItem item = playlist.getItem(position);
         if (item != null)
            menu.setHeaderTitle(item.title);
         else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         // The ringtone entry also needs telephony hardware; hasCellularPhone treats a missing
         // TelephonyManager as having a phone.
         if (ringtoneEnabled && hasCellularPhone())
            menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(CONTEXT_SET_NOTIFICATION, position, 0,
                  R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
      }
   }

   // ------------------------------ Activity Methods Used ---------------------------/

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio133222_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return PLAY_EVENT_CATEGORY;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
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
      // Checks whether the parent activity can be reached under the "material" key, using the
      // shared checker.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      // Back from the system write-settings screen: if the permission is now granted, the saved
      // request resumes with the storage-permission step; otherwise the pending request is
      // dropped.
      if (requestCode == REQUEST_MANAGE_PERMISSION)
      {
         if (canWriteSettings())
         {
            if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
            {
               // Needs both pending values, because requestWriteSettingsPermission set them before
               // launching the settings screen.
               requestSetAsSound(pendingPermissionRequest, pendingTrackIndex);
            }
         }
         else
         {
            pendingPermissionRequest = -1;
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

   @Override
   public void onClick(final View view)
   {
      if (view == null)
         return;

      final int viewId = view.getId();

      // Play reinstalls this playlist in the service before sending the play action, so the button
      // starts this list even if the service last played another one.
      if (viewId == R.id.play)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
            intent
                  .putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(intent);

            final String eventName = getPlaybackEventName();
            final String eventAction = getActivityTitleForAnalytics();
            Analytics.logEvent(PLAY_EVENT_CATEGORY, "Play", "Audio133222");
         }
      }
      else if (viewId == R.id.pause)
      {
         if (audioService != null)
         {
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
            startService(pauseIntent);
         }
      }
      else if (viewId == R.id.stop)
      {
         if (audioService != null)
         {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(stopIntent);
         }
      }
      else if (viewId == R.id.prev)
      {
         // If the service is playing this list, the service moves to the previous track; otherwise
         // only the local cursor moves and the rows are redrawn to show the new selection.
         if (isCurrentPlaylist())
         {
            final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass());
            startService(prevIntent);
         }
         else if (playlist != null)
         {
            playlist.previous();
            final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter != null)
               recyclerViewAdapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(Audio133222.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
      }
      else if (viewId == R.id.next)
      {
         // Same split as Prev: the service advances when it owns this list, otherwise the local
         // cursor advances with a MANUAL reason.
         if (isCurrentPlaylist())
         {
            final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
            startService(nextIntent);
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter != null)
               recyclerViewAdapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(Audio133222.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
      }
      else if (viewId == R.id.indicator_shuffle)
      {
         final Playlist.ShuffleMode currentMode = getShuffleMode();
         if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            getString(R.string.audio_shuffle_is_on);
         }
         else
         {
            final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
         }
      }
      else if (viewId == R.id.indicator_repeat)
      {
         // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast
         // for the new mode; for example, ONE_TRACK becomes ALL_TRACKS with the "repeating all
         // songs" message.
         Playlist.RepeatMode newRepeatMode = null;
         final Playlist.RepeatMode currentMode = getRepeatMode();
         switch (currentMode)
         {
            case ALL_TRACKS:
               newRepeatMode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
               break;

            case ONE_TRACK:
               newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
               break;

            case OFF:
               newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(final MenuItem item)
   {
      // The item id is the track position set in onCreateItemContextMenu; -1 marks items that did
      // not come from this list, and those go to the superclass.
      final int index = item.getItemId();

      if (index == -1)
         return super.onContextItemSelected(item);

      final int group = item.getGroupId();

      switch (group)
      {
         // Stream-while-caching applies only to cacheable tracks that are not live streams; the
         // download is paired with a play request so playback can begin from the cache.
         case CONTEXT_CACHE_STREAM:

            if (playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(index);
               if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  // Each PendingIntent gets a fresh request code from RequestCodes, because
                  // PendingIntents with equal intents and the same code would be merged into one.
                  final int requestCode = RequestCodes.next();
                  final Playlist autoPlaylist = playlist;
                  final String autoTitle = audioItem.title;
                  final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
                  playIntent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 1);
                  // The play request carries the playlist id, the manager prefix, the title and a
                  // load intent, so the playback service can restore this playlist from its file
                  // without the activity.
                  if (autoPlaylist != null)
                     playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
                           autoPlaylist.id);
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio133222_PlaylistManager.getActionPrefix());
                  if ((autoTitle != null) && !autoTitle.isEmpty())
                     playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", autoTitle);
                  final Intent loadIntent = Audio133222_PlaylistManager.createLoadIntent(this,
                        PLAYLIST_FILENAME);
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  final PendingIntent pendingIntent = PendingIntent.getService(Audio133222.this,
                        requestCode, playIntent, 0);
                  if (pendingIntent != null)
                  {
                     // A bound cache service is called directly; otherwise the same download with
                     // autoplay is requested by starting AudioCacheService with an intent.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                     }
                     else
                     {
                        final Intent intent = new Intent(CACHE_SERVICE_ACTION_DOWNLOAD, null,
                        getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                              audioItem.uri);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
                              pendingIntent);
                        startService(intent);
                     }
                     final String streamEventAction = getPlaybackEventName();
                     final String streamEventName = getActivityTitleForAnalytics();
                     Analytics.logEvent(PLAY_EVENT_CATEGORY, "Play", "Audio133222");
                  }
                  else
                  {
                     // Reached when no PendingIntent could be created, so neither the download nor
                     // playback is started.
                     Toast.makeText(
                           this,
                           R.string.error_unable_to_start_audio_service
                     , Toast.LENGTH_LONG).show();
                  }
               }
            }
            // Each handled group returns true, even when the track was missing or ineligible, so
            // the menu event never reaches the superclass.
            return true;

         // Plain download: the track is queued in the cache without any play request; the intent
         // fallback marks autoplay false.
         case CONTEXT_CACHE_DOWNLOAD:

            if (playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(index);
               if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.queueDownload(audioItem.uri);
                  }
                  else
                  {
                     final Intent intent = new Intent(CACHE_SERVICE_ACTION_DOWNLOAD, null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
                           audioItem.uri);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            return true;

         case CONTEXT_CACHE_CANCEL:

            // Cancelling needs a bound cache service; there is no intent fallback for this action.
            if (playlist != null && audioCacheService != null)
            {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            return true;

         // Setting a sound needs write-settings permission first, then storage permission; each
         // step stores the pending request so the asynchronous result can continue the chain.
         case CONTEXT_SET_RINGTONE:
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
                  requestSetAsSound(PERMISSION_REQUEST_RINGTONE, index);
               else
                  requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
            }
            return true;

         case CONTEXT_SET_NOTIFICATION:
            if (notificationEnabled)
            {
               if (canWriteSettings())
                  requestSetAsSound(PERMISSION_REQUEST_NOTIFICATION, index);
               else
                  requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
            }
            return true;

         case CONTEXT_SET_ALARM:
            if (alarmEnabled)
            {
               if (canWriteSettings())
                  requestSetAsSound(PERMISSION_REQUEST_ALARM, index);
               else
                  requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
            }
            return true;

         case CONTEXT_SHARE:
            // Shares the track description as plain text; if there is no description, it falls
            // back to "listening to" plus the app name, and if there is no track, a toast names
            // the missing playlist or item.
            if (shareEnabled)
            {
               Intent intent = null;
               int stringId = 0;
               if (playlist != null)
               {
                  final AudioItem item2 = playlist.getItem(index);
                  if (item2 != null)
                  {
                     String title = describeTrack(item2);
                     if (title.length() == 0)
                        title = getString(R.string.listening_to, AppNames.getName(this, defaultSourceId));
                     intent = new Intent(android.content.Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                  }
                  else
                     stringId = R.string.error_could_not_get_selected_item;
               }
               else
                  stringId = R.string.error_no_playlist;
               if (intent != null)
                  startActivity(intent);
               else
                  Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
            }
            return true;

         // Only records the track and opens the progress dialog; onPrepareDialog for
         // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
         case CONTEXT_TRACK_INFO:
            if (playlist != null)
            {
               final AudioItem item2 = playlist.getItem(index);
               if (item2 != null)
               {
                  final boolean isLiveStream = item2.type.isLiveStream();
                  trackInfoItem = item2;
                  this.showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            return true;

         // Deletes the cached copy of the track, directly when the cache service is bound and
         // otherwise through a DELETE intent.
         case CONTEXT_DELETE:
            if (playlist != null)
            {
               final AudioItem item2 = playlist.getItem(index);
               if (item2 != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCachedFile(item2.uri);
                  }
                  else
                  {
                     final Intent intent = new Intent(CACHE_SERVICE_ACTION_DELETE, null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
                     startService(intent);
                  }
               }
            }
            return true;

         // Both play entries start playback at the chosen index and log a Play event.
         case CONTEXT_PLAY_NOW:
         case CONTEXT_PLAY_SELECTED:
            playTrackAt(index);
            final String eventAction = this.getPlaybackEventName();
            final String eventName = this.getActivityTitleForAnalytics();
            Analytics.logEvent(PLAY_EVENT_CATEGORY, "Play", "Audio133222");
            return true;

         case CONTEXT_PAUSE:
            // Pause acts only when the service is playing this list and the chosen row is its
            // current track; other rows are ignored.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               if (playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  final Intent stopIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                  startService(stopIntent);
               }
            }
            return true;

         case CONTEXT_STOP_NOW:
            // Stop has the same guard as Pause: same list and current row only.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
               if (playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                  startService(stopIntent);
               }
            }
            return true;

         // Replay seeks the service to 0 when the row is the current track of this list; in both
         // branches the cached progress is reset to 0 when the cache service is bound, and the
         // rows redraw only if something changed.
         case CONTEXT_REPLAY:
            if ((audioService != null) && (playlist != null))
            {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
               {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                     audioCacheService.setItemProgress(playlist.getUri(index), 0);
                  changed = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getUri(index), 0);
                  changed = true;
               }

               if (changed)
               {
                  final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The local broadcast manager must exist before onStart registers the receivers.
      localBroadcast = LocalBroadcastManager.getInstance(this);

      this.setToolbarTitle(R.string.Audio133222_activity_title);

      // setHasFixedSize lets RecyclerView skip re-measuring itself when adapter contents change.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(layoutManager);

      if (defaultSourceId == -1)
      {
         defaultSourceId = AppNames.getDefaultIndex(this);
      }

      boolean hasTrackInfoRestoredFromInstance = false;
      // Restoring: showingTrackInfo comes from the bundle, and hasTrackInfoRestoredFromInstance
      // also turns true when a fetch was in progress, so the saved file is loaded with no age
      // limit below.
      if (savedInstanceState != null)
      {
         hasTrackInfoRestoredFromInstance = savedInstanceState
               .getBoolean(STATE_TRACK_INFO);
         showingTrackInfo = hasTrackInfoRestoredFromInstance;

         lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);
         final AudioItem item = (AudioItem) savedInstanceState
               .getParcelable(STATE_GETTING_TRACK_INFO);
         trackInfoItem = item;
         if (item != null)
         {
            hasTrackInfoRestoredFromInstance = true;
         }

         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

         // A saved status or error text is shown again right away.
         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         if (statusText != null)
            setTrackTitle(statusText);

         progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
         refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
      }

      final Intent intent = this.getIntent();
      if (intent != null)
      {
         // An AutoPlayTrack extra selects a track to start once the service connects; -1 means
         // none.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // While the manager is already loading or expanding, no new request is sent, and the coming
      // broadcast delivers the playlist instead.
      if ( !Audio133222_PlaylistManager.isLoadingOrExpanding( this ))
      {
         // Expandable track sets go through the manager service; the saved file is loaded with a
         // one-day age limit on a plain start (86400000 ms) and with 0 when the track-info dialog
         // is being restored.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio133222_track_types,
               R.array.Audio133222_track_files);
         if (playlistExpandable)
         {
            boolean maxAgeExpired = !showingTrackInfo && !hasTrackInfoRestoredFromInstance;
            long maxAge = maxAgeExpired ? CACHE_SYNC_MILLISECS  : 0;
            // Makes onCreateOptionsMenu keep the refresh action for expandable lists.
            refreshNeeded = true;
            loadPlaylistFile(maxAge);
         }
         else
         {
            // Non-expandable lists are built synchronously from the resource arrays with the
            // current modes and shown at once, with no file or manager involved.
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = PLAYLIST_ID;
            final Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                  R.array.Audio133222_track_files,
                  R.array.Audio133222_track_titles, R.array.Audio133222_track_descriptions,
                  R.array.Audio133222_track_types);
            filledExpander.source = Playlist.PlaylistSource.MANUAL;
            filledExpander.shuffleMode = getShuffleMode();
            filledExpander.repeatMode = getRepeatMode();
            filledExpander.className = this.getClass().getName();
            playlist = filledExpander.build();
            refreshAdapter();
         }
      }
      else
      {
         // On a fresh start the flags are computed here, because no bundle supplied them; after
         // recreation the restored values are kept.
         if (savedInstanceState == null)
         {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio133222_track_types,
                  R.array.Audio133222_track_files);
         }

         // An expand that is still running shows the spinner, or queues it via progressPending if
         // the menu does not exist yet.
         if (Audio133222_PlaylistManager.isExpanding(this))
         {
            this.updateRefreshAction();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Records the starting rotation that onPause compares against.
      final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
   }

   @Override
   protected Dialog onCreateDialog(final int id)
   {
      switch (id)
      {
         // The dialog view is inflated here and kept in trackInfoView; both OK and cancel clear
         // showingTrackInfo, so a dismissed dialog is not restored after recreation.
         case DIALOG_TRACK_INFO:
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(final DialogInterface dialog, final int id)
                     {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(final DialogInterface dialogInterface)
                     {
                        showingTrackInfo = false;
                     }
                  }).create();
            return dialog;

         // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
         // showDialog creates a new one and onPrepareDialog starts a new fetch.
         case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(final DialogInterface dialogInterface)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     Audio133222.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progress;

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu theMenu)
   {
      final MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, theMenu);

      // The share action is either shown in the action bar with an icon or removed from the menu
      // entirely.
      if (shareInActionBar)
      {
         final MenuItem shareItem = theMenu.findItem(R.id.share);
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
         theMenu.removeItem(R.id.share);

      // Refresh is kept only when refreshNeeded is set; a spinner requested before the menu
      // existed (progressPending) is started now that the item is available.
      if (refreshNeeded)
      {
         refreshMenuItem = theMenu.findItem(R.id.refresh);
         if (progressPending)
            updateRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         theMenu.removeItem(R.id.refresh);
      }

      // Uses the base activity's variant that also takes the inflater.
      return super.onCreateOptionsMenu(inflater, theMenu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // Playback stops on a real destroy but continues through a configuration change, which
      // retainedForConfig marks.
      if (audioService != null && !retainedForConfig)
      {
         if (audioService.isPlaying())
         {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(stopIntent);
         }
      }

      // Cancels any info fetch so its callback cannot touch a destroyed activity's dialogs.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.goto_current_track:

            final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;

         case R.id.refresh:

            // Saves the scroll position before expanding so refreshAdapter can restore it once the
            // new list arrives.
            saveListIndex();
            expandPlaylist();

            String eventAction = getPlaybackEventName();
            String eventName = this.getActivityTitleForAnalytics();
            Analytics.logEvent(PLAY_EVENT_CATEGORY, "Refresh", "Audio133222");
            handled = true;
            break;

         case R.id.share:

            // The share text is built from the service's now-playing text (unless it is the "no
            // track" placeholder) plus the item URI if the item is shareable; otherwise from the
            // local current track; and as a last resort from the app name.
            String listenText = "";
            if ((audioService != null) && audioService.isActive())
            {
               final String name = audioService.getNowPlayingText();
               if (name != null)
               {
                  if ((name.length() > 0)
                        && !name.equals(getString(R.string.no_track)))
                  {
                     listenText = getString(R.string.listening_to, name);
                  }
               }
               final AudioItem item2 = audioService.getCurrentItem();
               if ((item2 != null) && item2.isShareable())
               {
                  // Puts a space between the text and the URL, for example "Listening to Win"
                  // followed by the track's URI.
                  if (listenText.length() > 0)
                     listenText += " ";
                  listenText += item2.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               final AudioItem item2 = playlist.getCurrentItem();
               listenText = describeTrack(item2);
            }
            if (listenText.length() == 0)
               listenText = getString(R.string.listening_to, AppNames.getName(this, defaultSourceId));

            final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listenText);
            startActivity(sendIntent);
            handled = true;
            break;

         case R.id.stop:

            if (audioService != null)
            {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(stopIntent);
            }
            handled = true;
            break;

         // These shuffle entries leave handled false, so the item is passed on to the superclass.
         case R.id.shuffle_mode_on:
         {
            final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }

         // Repeat choices from the submenu pass a null toast text, so the change is silent; the
         // checked entry is updated in onPrepareOptionsMenu.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
      }

      if (!handled)
      {
         if (super.onOptionsItemSelected(item))
            return true;

         return false;
      }
      else
         return true;
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // Stops playback when the activity is paused while the rotation matches the one recorded in
      // onCreate; for example, created at 0 and rotated to 1, the values differ and playback
      // continues across the rotation.
      if (audioService != null && audioService.isPlaying())
      {
         final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
         final Display display = wm.getDefaultDisplay();
         if (display != null)
         {
            final int rotation = display.getRotation();
            if (displayRotation == rotation)
            {
               final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(stopIntent);
            }
         }
      }

      // Saves the first fully visible row for refreshAdapter to scroll back to.
      saveListIndex();

      // Cleared here because onRetainCustomNonConfigurationInstance runs after onPause, and only
      // during a configuration change, where it sets the flag again.
      retainedForConfig = false;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // The dialog is refilled each time it is shown, from the trackInfo fields, and only when
      // showingTrackInfo is set.
      if (id == DIALOG_TRACK_INFO)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               TextView textView = null;
               View heading = null;

               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
                  // An empty title falls back to the "track has no title" string.
                  textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
               }
               // Each of the following sections shows its heading, divider and text when the field
               // is non-empty and hides all three with GONE otherwise, so empty fields leave no
               // blank rows.
               heading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }

               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (artistLine != null)
                     artistLine.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               final View albumLine = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }

               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (albumLine != null)
                     albumLine.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               final View yearLine = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }

               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (yearLine != null)
                     yearLine.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }

               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (shoutcastLine != null)
                     shoutcastLine.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
                  if (heading != null)
                     heading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.VISIBLE);
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // The scroll restore is posted so it runs after layout, when the scroll view
                     // knows its content height.
                     final ScrollView scrollView = (ScrollView) trackInfoView
                           .findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }

               }
               else
               {
                  if (heading != null)
                     heading.setVisibility(View.GONE);
                  if (descriptionLine != null)
                     descriptionLine.setVisibility(View.GONE);
                  if (textView != null)
                     textView.setVisibility(View.GONE);
               }
            }
         }

      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
         // Starts the fetch for the item recorded by onContextItemSelected; live streams use
         // StreamInfoTask2, other tracks use AssetInfoTask or StreamInfoTask.
         if (trackInfoItem != null)
         {
            final boolean isLiveStream = trackInfoItem.type.isLiveStream();

            if (isLiveStream)
            {
               // A URL that matches the last failed lookup is not fetched again; the dialog opens
               // with the item's own title and description.
               if (isDifferentFromLastBad(trackInfoItem.uri))
               {
                  final AudioItem item = trackInfoItem;
                  trackInfoTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener()
                  {
                     @Override
                     public void onError(String url, int errorCode)
                     {
                        // These two error codes record the URL as bad, so later info requests for
                        // it skip the network.
                        if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                     }

                     @Override
                     public void onTrackInfo(final TrackInfo2 info)
                     {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Successful stream info goes through showTrackInfo, which posts the UI
                        // work to the handler.
                        if (info != null)
                        {
                           showTrackInfo(item, info);
                        }
                        else
                        {
                           // A null result also marks the URL as bad, then swaps the progress
                           // dialog for the info dialog on the handler.
                           if (isDifferentFromLastBad(item.uri))
                              lastBadHtml = item.uri;
                           if (handler != null)
                           {
                              handler.post(new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showDialog(DIALOG_TRACK_INFO);
                                 }
                              });
                           }
                        }
                     }
                  });
                  trackInfoTask.execute(new String[] { item.uri });
               }
               else
               {
                  // TrackInfo2.empty() makes fillTrackInfo take its fallback branch: item title
                  // only and empty stream status.
                  showTrackInfo(trackInfoItem, TrackInfo2.empty());
               }
            }
            else
            {
               final AudioItem item = trackInfoItem;
               // Shared callback for asset and stream lookups; on success it fills the fields from
               // the tag data and the item, and on null it shows a load-failed toast.
               final TrackInfoListener callback = new TrackInfoListener()
               {
                  @Override
                  public void onTrackInfo(final TrackInfo info)
                  {
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (info != null)
                     {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        // Non-live tracks have no stream status, so that section is blanked and
                        // hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                     }
                     else
                     {
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 Toast
                                 .makeText(
                                       Audio133222.this,
                                       getString(R.string.track_info_title_load_failed)
                                 , Toast.LENGTH_LONG).show();
                              }
                           });
                        }
                     }
                  }
               };

               TrackInfoTask task = null;
               // Asset paths are prefixed with the playlist folder when one is set; for example,
               // folder "sfx" and uri "a.mp3" give "sfx/a.mp3".
               if (item.isAsset())
               {
                  task = new AssetInfoTask(callback);
                  trackInfoTask = task;
                  try
                  {
                     String assetName = item.uri;
                     final String folder = this.playlist != null ? this.playlist.folder : null;
                     if ((folder != null) && !"".equals(folder))
                        assetName = folder + "/" + assetName;
                     // AssetManager.openFd throws an IOException when the asset cannot be opened
                     // as a file descriptor; the catch clears the task state and shows an error
                     // toast.
                     final AssetFileDescriptor afd = getAssets().openFd(assetName);
                     task.execute(new AssetFileDescriptor[] { afd });
                  }
                  catch (final IOException ioe)
                  {
                     ioe.printStackTrace();
                     trackInfoTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              Toast
                              .makeText(
                                    Audio133222.this,
                                    getString(R.string.error_getting_track_info, item.uri)
                              , Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
               else
               {
                  task = new StreamInfoTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[] { item.uri });
               }
            }
         }
         else if (handler != null)
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  Audio133222.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                  Toast.makeText(Audio133222.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu)
   {
      // Checks the repeat submenu entry that matches the stored repeat mode; OFF is the default
      // choice.
      final MenuItem menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         final SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            final MenuItem item = subMenu.findItem(id);
            if (item != null)
               item.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
         final int[] grantResults)
   {
      // Maps the request code back to a RingtoneManager type; only the first result is checked
      // because each request asks for one permission.
      switch (requestCode)
      {
         case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      // The pending request is cleared whatever the outcome, so a later result cannot reuse a
      // stale track index.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // After coming back, an expandable list is refreshed from the manager's last status:
      // EXPANDED re-expands, and SAVED reloads the file with the one-day age limit.
      if (playlistExpandable)
      {
         AdManager.refresh();

         final PlaylistStatus status = Audio133222_PlaylistManager.readStatus( this );
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylistFile(CACHE_SYNC_MILLISECS);
      }
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
      // Marks the coming destroy as a configuration change; see retainedForConfig.
      retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(final Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // The in-flight item is saved so the recreated progress dialog can restart the fetch for it
      // in onPrepareDialog.
      if (trackInfoItem != null)
         savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
      savedInstanceState.putString(LAST_BAD_HTML_TAG, lastBadHtml);
      savedInstanceState.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // the previously stored value is kept in the field.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();
               savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
      savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      savedInstanceState.putBoolean(STATE_START_PROGRESS, progressPending);
      savedInstanceState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
      savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Refreshes the player type from preferences each time the screen starts.
      streamType = PodcastPreferences.getPlayerType(this);

      // Binds to SoundboardService with BIND_AUTO_CREATE; audioConnection receives it, and
      // serviceStartRequested stops a second bind before the first connects.
      if (!serviceBound && !serviceStartRequested)
      {
         serviceStartRequested = true;
         final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
               this, SoundboardService.class);
         intent.putExtra(AUDIO_SERVICE_EXTRA_PLAYER_TYPE, 1);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when its field is null; onStop unregisters it
      // and nulls the field, so each start registers a fresh set.
      if (audioReceiver == null)
      {
         final IntentFilter audioFilter = new IntentFilter(
               "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
            localBroadcast.registerReceiver(audioReceiver, audioFilter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }

      if (playlistReceiver == null)
      {
         final IntentFilter playlistFilter = new IntentFilter(
               "com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Saves an expandable list on stop, unless the manager is already saving or expanding and
      // will write the file itself.
      if (playlistExpandable && !Audio133222_PlaylistManager.isSavingOrExpanding( this ))
         savePlaylist();

      // Cancels any cache reconciliation so it cannot redraw rows after the screen stops.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Resets both flags so the next onStart binds again.
      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }

      if (audioReceiver != null)
      {
         localBroadcast.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcast.unregisterReceiver(ringtoneReceiver)
         ;
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcast.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Drops the view references; the lookups in the receiver and helpers find them again when
      // needed.
      titleView = null;
      seekBar = null;

      // Stops any refresh spinner; the reload in onRestart can show it again.
      hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(final int swatch, final int statusBarColor)
   {
      // A swatch of -1 leaves the previous toolbar swatch unchanged.
      if (swatch != -1)
        toolbarSwatch = swatch;
   }

   @Override
   protected void onUserLeaveHint()
   {
      // The user leaving the screen stops playback, unless a configuration change is under way.
      if (audioService != null && !retainedForConfig)
      {
         if (audioService.isPlaying())
         {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
            startService(stopIntent);
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   // ------------------------------------ Helpers -------------------------------

   private String describeTrack(final AudioItem item)
   {
      // Builds "title (album, artist, year)" with missing parts and commas left out, then appends
      // the URI for shareable items; for example, title "Win" with only artist "Band" gives "Win
      // (Band)".
      String description = "";
      if ((item != null) && (item.title != null) && (item.title.length() > 0))
      {
         description = item.title;
         final String album = item.album;
         final String artist = item.artist;
         final String year = item.year;

         final boolean hasAlbum = (album != null) && (album.length() > 0);
         final boolean hasArtist = (artist != null) && (artist.length() > 0);
         final boolean hasYear = (year != null) && (year.length() > 0);

         if (hasAlbum || hasArtist || hasYear)
         {
            description = description + " (";
            if (hasAlbum)
            {
               description = description + album;
               if (hasArtist)
                  description = description + ", " + artist;
               if (hasYear)
                  description = description + ", " + year;
            }
            else if (hasArtist)
            {
               description = description + artist;
               if (hasYear)
                  description = description + ", " + year;
            }
            else if (hasYear)
            {
               description = description + year;
            }
            description = description + ")";
         }

         if (item.isShareable())
         {
            if (description.length() > 0)
               description += " ";
            description += item.uri;
         }
      }
      else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
         description = item.uri;

      // Wraps the result in the "listening to" format string, which is applied even when the
      // description is empty.
      description = this.getString(R.string.listening_to, description);

      return description;
   }

   private void expandPlaylist()
   {
      // Seeds the manager's current playlist with an empty list that already carries this id and
      // the current modes; the manager fills it from the resource arrays and, because of
      // SAVE_AFTER_EXPANDING, writes it to the playlist file.
      final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio133222_PlaylistManager.class);
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = PLAYLIST_ID;
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = this.getClass().getName();

      Audio133222_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio133222_track_files);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio133222_track_titles);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio133222_track_descriptions);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio133222_track_types);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Starts the refresh spinner, or queues it if the menu is not built yet; PLAYLIST_EXPANDED
      // or an expand error later hides it.
      updateRefreshAction();
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = null;
      // Reads the stored mode name with OFF as the default; RepeatMode.valueOf throws if the
      // stored string is not a constant name.
      final SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
      if (prefs != null)
      {
         final String mode = prefs.getString(PREF_REPEAT_MODE,
               Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(mode);
      }

      // Falls back to the playlist, then the service, then OFF, but only when no preference value
      // was read.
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
      // Supplies the shuffle mode given to every playlist built or loaded here; the starting value
      // is SEQUENTIAL.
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

   private void loadPlaylistFile(final long maxAge)
   {
      // Asks the manager to load the saved file, passing the age limit; it replies with
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
      final Intent intent = new Intent(
            "com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.action.LOAD", null, this,
            Audio133222_PlaylistManager.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void playTrackAt(final int position)
   {
      // Moves the local cursor first, so the row is highlighted even if the service is not
      // connected yet.
      if (playlist != null)
         playlist.setCurrentIndex(position);

      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The adapter is asked for the item; a position it cannot resolve yields null, and nothing
      // is played.
      final AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter)
            .getItem(position) : null;
      if (item != null)
      {
         // Installs this playlist and sends play for the position; with no service connected, only
         // the cursor moves.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent);

            // Clears the title view reference so it is looked up again for the new track.
            titleView = null;
            // If the connection dropped, the same play intent is used to bind again;
            // onServiceConnected then sees the playlist.
            if (!serviceBound)
            {
               serviceStartRequested = true;
               bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   private void refreshAdapter()
   {
      if (recyclerView == null)
         return;

      // The adapter is created once and afterwards only receives the new playlist, which keeps its
      // listeners attached.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio133222));
      }
      else
      {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restores the scroll position saved by saveListIndex in this activity's own preferences,
      // defaulting to the top.
      final SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         final int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      if ((playlist != null) && (audioService != null))
      {
         // A pending start plays only when the service is stopped, or paused on another list, so
         // ongoing playback of this list is not restarted; the index is then cleared either way.
         if (autoPlayTrack >= 0)
         {
            final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
               playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
               playTrackAt(0);
         }
         else
            return;
         autoPlayPending = false;
      }
   }

   // hands the loaded playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(final Playlist loadedPlaylist)
   {
      // Nothing happens without a connected service and a loaded list.
      if ((audioService != null) && (loadedPlaylist != null))
      {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.prepare();
            // Callers assign playlist to the loaded list before calling, so this compares the
            // service's list with the new one; when they already match, the index work is skipped.
            if (!servicePlaylist.matches(playlist))
            {
               // A different playlist in the service is left untouched, and the new list is not
               // installed.
               if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                  return;

               // Keeps the service's index when the item at that index is still the track the
               // service reports; otherwise it searches the loaded list by item, then by URI.
               int newPosition = servicePlaylist.getCurrentIndex();
               if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
               {
                  newPosition = -1;
                  final AudioItem serviceTrack = audioService.getCurrentItem();
                  if (serviceTrack != null)
                  {
                     newPosition = loadedPlaylist.indexOf(serviceTrack);
                     if (newPosition == -1)
                        newPosition = loadedPlaylist.indexOfUri(serviceTrack.uri);
                  }
               }
               // An index is applied only when it is valid in the loaded list; -1 leaves the
               // list's own current index in place.
               if (loadedPlaylist.isValidIndex(newPosition))
                  loadedPlaylist.setCurrentIndex(newPosition);
            }
            // Copies the playback position so the service resumes where it was in the replaced
            // list.
            loadedPlaylist.playbackPosition = audioService.getPlaybackPosition();
         }

         audioService.setPlaylist(loadedPlaylist);
         audioService.playerType = 1;
      }
   }

   private void saveListIndex()
   {
      if (layoutManager != null)
      {
         // Saves the first fully visible row; RecyclerView.NO_POSITION (nothing fully visible) is
         // stored as 0.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;

         final SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               editor.commit();
            }
         }
      }
   }

   private static String getPlaybackEventName()
   {
      // Lower-cases the category and adds a suffix, giving "soundboard_event".
      return (PLAY_EVENT_CATEGORY).toLowerCase() + "_event";
   }

   private void requestSetAsSound(final int requestCode, final int trackIndex)
   {
      // Stored first, because the dialog and permission callbacks below finish asynchronously and
      // need to know which track and type to set.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;

      // With storage access already granted, the sound is set at once and the pending request
      // cleared; an unknown request code sets nothing.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         switch (requestCode)
         {
            case PERMISSION_REQUEST_RINGTONE:
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSION_REQUEST_NOTIFICATION:
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSION_REQUEST_ALARM:
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingPermissionRequest = -1;
         pendingTrackIndex = -1;
      }
      else
      {
         // When Android suggests a rationale, a confirm dialog explains the request first; OK asks
         // for the permission with the stored code, and Cancel or dismiss clears the pending
         // request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(final DialogInterface dialog, final int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio133222.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingPermissionRequest);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(final DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
         }
         else
         {
            // Asks for storage permission directly; the answer arrives in
            // onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
      }
   }

   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
   {
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;

      // OK opens the system write-settings page for this package, and onActivityResult continues
      // under REQUEST_MANAGE_PERMISSION; Cancel or dismiss clears the pending request.
      showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(final DialogInterface dialog, final int button)
               {
                  switch (button)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(
                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, REQUEST_MANAGE_PERMISSION);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(final DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText)
   {
      // Applies the mode to the service, the playlist and the preferences, so getRepeatMode and
      // later loads see it.
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      final SharedPreferences prefs = getSharedPreferences(PREF_FILE, 0);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      // The toast is created once and its text replaced, so repeated taps update one visible
      // toast.
      if ((toastText != null) && (toastText.length() > 0))
      {
         if ((toastText != null) && (toastText.length() > 0))
         {
            if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   }

   private void showConfirmDialog(final String message,
         final DialogInterface.OnClickListener buttonCallback,
         final DialogInterface.OnCancelListener cancelCallback)
   {
      // The same listener handles both buttons and tells them apart by the which argument
      // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonCallback)
            .setNegativeButton(android.R.string.cancel, buttonCallback)
            .setOnCancelListener(cancelCallback).create().show();
   }

   private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      // Clears the fetch state immediately, then posts the UI work to the handler so dialog
      // changes run on the main thread.
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Order matters: the progress dialog goes away and the fields are filled before
               // showingTrackInfo is set and the info dialog opens, because onPrepareDialog reads
               // those fields.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isDifferentFromLastBad(item.uri);
            }
         });
      }
   }

   private void fillTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      String shoutcastText;
      // Compares against TrackInfo2.empty() by reference, so only that shared empty instance takes
      // the fallback branch.
      if ((info != null) && (info != TrackInfo2.empty()))
      {
         final String lineSeparator = System.getProperty("line.separator");
         // With a current song title, the dialog title becomes the track title, a blank line, then
         // the song title.
         trackInfoTitle = (info.getSongTitle().length() > 0) ?
               item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
         // Builds the status block line by line: online or offline, current and unique listeners,
         // peak, maximum and bitrate.
         shoutcastText = new StringBuilder()
               .append(getString((info.status != 0) ? R.string.metadata_status_online
                     : R.string.metadata_status_offline)).append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
               .append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners,
                     Integer.valueOf(info.peakListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners,
                     Integer.valueOf(info.maxListeners))).append(lineSeparator)
               .append(getString(R.string.metadata_bitrate,
                     Integer.valueOf(info.bitrate))).toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      // Stream lookups provide no artist, album or year, so those sections are blanked and
      // onPrepareDialog hides them.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private void setCurrentTime(final String timeText)
   {
      // The view is looked up on demand because onStop and track changes drop cached view
      // references.
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(timeText);
   }

   private void setTrackTitle(final String newTitle)
   {
      // The text is kept in statusText even when the view is missing, so onSaveInstanceState can
      // still save it.
      statusText = newTitle;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(newTitle);
   }

   private boolean canWriteSettings()
   {
      // Write-settings needs a runtime check from Android M on; earlier versions grant it at
      // install time.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   private boolean hasCellularPhone()
   {
      final TelephonyManager telephony = (TelephonyManager) this
            .getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone; otherwise any phone type other than
      // PHONE_TYPE_NONE does.
      return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private boolean isDifferentFromLastBad(final String html)
   {
      // A null URL counts as not different, so callers skip the fetch.
      return (html != null) && !html.equals(lastBadHtml);
   }

   private void updateRefreshAction()
   {
      // Starts the spinner when the menu item exists; otherwise progressPending asks
      // onCreateOptionsMenu to start it later.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else
         progressPending = true;
   }

   private void hideRefreshAction()
   {
      // Collapses the spinner if shown and cancels any queued request for it.
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

      progressPending = false;
   }

   private boolean isCurrentPlaylist()
   {
      // True only when the service is connected and holds a playlist the local one considers the
      // same.
      return (audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private void savePlaylist()
   {
      // The static holder is set before the service starts, so the save request writes the current
      // list to PLAYLIST_FILENAME.
      final Intent intent = new Intent(
            "com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.action.SAVE", null, this,
            Audio133222_PlaylistManager.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio133222_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * requestCode here is a RingtoneManager type, not a permission code; each failed check below
    * ends in its own toast.
    */
   private void startSetRingtone(final int trackIndex, final int requestCode)
   {
      final Activity activity = this;
      final String checkExternalStorage = Environment.getExternalStorageState();
      // Requires mounted external storage first, then a playlist, a valid index and a track that
      // is not a live stream.
      if (Environment.MEDIA_MOUNTED.equals(checkExternalStorage))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
               item = playlist.getItem(trackIndex);
            if (item != null)
            {
               boolean isLiveStream = false;
               isLiveStream = item.type.isLiveStream();
               if (!isLiveStream)
               {
                  final boolean hasCellularPhone = hasCellularPhone();
                  // Ringtones need telephony hardware, but notification and alarm sounds don't.
                  if (hasCellularPhone || (requestCode != RingtoneManager.TYPE_RINGTONE))
                  {
                     // SetRingtoneService receives the item, the playlist folder and the sound
                     // type; its result comes back through SetRingtoneReceiver.
                     final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                     setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                     setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
                           requestCode);
                     startService(setRingtoneIntent);
                  }
                  else
                  {
                     Toast.makeText(
                           activity,
                           R.string.unable_to_set_ringtone_on_wifi
                     , Toast.LENGTH_LONG).show();
                  }
               }
               else
                  Toast
                  .makeText(
                        activity,
                        getString(R.string.unable_to_set_live_stream,
                              getTypeLabel(requestCode))
                  , Toast.LENGTH_LONG).show();
            }
            else
               Toast
               .makeText(
                     activity,
                     R.string.error_could_not_get_selected_item
               , Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(activity, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
      }
      else
         Toast
         .makeText(
               activity,
               getString(R.string.unable_to_set_no_external_storage,
                     getTypeLabel(requestCode))
         , Toast.LENGTH_LONG).show();
   }

   private String getTypeLabel(final int requestCode)
   {
      int resourceId = -1;
      // Turns a RingtoneManager type into its display label; any other type throws
      // IllegalArgumentException.
      switch (requestCode)
      {
         case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException( "Invalid type: " + requestCode);
      }

      return getString(resourceId);
   }

   // -------------------------------------- CacheSyncTask --------------------------------

   final class CacheSyncTask extends AsyncTask
   {
      Audio133222 owner;

      @Override
      protected final Object doInBackground(final Object[] params)
      {
         boolean isCurrent = false;
         boolean result = false;

         // Needs both the playlist and the cache service; otherwise it returns false without
         // touching anything.
         if ((owner.playlist != null) && (owner.audioCacheService != null))
         {
            // Both checks are taken once per run; storageAvailable (from NetworkState.isWifi())
            // gates the file checks and canStream gates re-queuing.
            final boolean storageAvailable = NetworkState.isWifi();
            final boolean canStream = NetworkState.isConnected();

            boolean remove = false;
            AudioItem currentItem = null;
            if (owner.audioService != null)
            {
               final boolean servicePlaylistMatches = owner.playlist.isSamePlaylist(owner.audioService
                     .getPlaylist());
               // When the service is on another list, an empty item stands as the current item, so
               // no row matches as current.
               currentItem = servicePlaylistMatches ? owner.audioService.getCurrentItem() : AudioItem
                     .empty();

               final int trackCount = owner.playlist.size();
               result = false;
               for (int i = 0; (i < trackCount) && !this.isCancelled(); i++)
               {
                  final AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     final String url = item.uri;
                     isCurrent = item.isSameAs(currentItem);

                     if (owner.audioCacheService.hasItem(url))
                     {
                        final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        // A saved entry whose file check fails is marked unsaved; a passing check
                        // leaves it as is.
                        if (cacheItem.saved)
                        {
                           if (!storageAvailable || (owner.audioCacheService == null)
                                 || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                 || !(new File(owner.audioCacheService
                                       .getFilePath(cacheItem.fileName))).exists())
                              remove = false;
                           else
                              remove = true;
                           if (!remove)
                           {
                              owner.audioCacheService.setItemSaved(url, false);
                              result = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (!storageAvailable || (owner.audioCacheService == null)
                                 || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                 || !(new File(owner.audioCacheService
                                       .getFilePath(cacheItem.fileName))).exists())
                              remove = false;
                           else
                              remove = true;
                           if (remove)
                              owner.audioCacheService.setItemSaved(url, true);
                           else
                              owner.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.NONE);
                           result = true;
                        }

                        final CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads are queued again while connected, limited to cacheable
                        // tracks that are not live streams.
                        if (canStream && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isCacheable() && !item.type.isLiveStream())
                              owner.audioCacheService.queueDownload(item.uri);
                        }

                        // Entries still marked PLAYING or STREAMING are set to STOPPED unless they
                        // are the current track of the list the service is playing.
                        if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                              && (!servicePlaylistMatches || !isCurrent))
                        {
                           owner.audioCacheService.setItemStatus(url,
                                 CacheItem.CacheState.STOPPED);
                           result = true;
                        }
                     }

                     // The current track's entry mirrors the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused.
                     if (servicePlaylistMatches && isCurrent)
                     {
                        if (owner.audioService.isPlaying())
                        {
                           if (owner.audioService.isStreaming())
                           {
                              owner.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.STREAMING);
                              result = true;
                           }
                           else
                           {
                              owner.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.PLAYING);
                              result = true;
                           }
                        }
                        else if (owner.audioService.isPaused())
                        {
                           owner.audioCacheService.setItemStatus(url,
                                 CacheItem.CacheState.PAUSED);
                           result = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a connected playback service, only the saved and downloaded checks run;
               // entries in any other state are skipped by continue and don't count as changes.
               final int trackCount = owner.playlist.size();
               result = false;
               for (int i = 0; (i < trackCount) && !this.isCancelled(); i++)
               {
                  final AudioItem item = owner.playlist.getItem(i);
                  if (item != null)
                  {
                     final String url = item.uri;

                     remove = true;
                     if (owner.audioCacheService.hasItem(url))
                     {
                        final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        if (cacheItem.saved)
                        {
                           if (!storageAvailable || (owner.audioCacheService == null)
                                 || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                 || !(new File(owner.audioCacheService
                                       .getFilePath(cacheItem.fileName))).exists())
                              remove = false;
                           else
                              remove = true;
                           // A saved entry whose file still exists is left alone, and the loop
                           // moves on without counting a change.
                           if (remove)
                              continue;
                           owner.audioCacheService.setItemSaved(url, false);
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (!storageAvailable || (owner.audioCacheService == null)
                                 || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0)
                                 || !(new File(owner.audioCacheService
                                       .getFilePath(cacheItem.fileName))).exists())
                              remove = false;
                           else
                              remove = true;
                           if (remove)
                              owner.audioCacheService.setItemSaved(url, true);
                           else
                              owner.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.NONE);
                        }
                        else
                            continue;
                        result = true;
                     }
                  }
               }
            }
         }

         // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
         return new Boolean(result);
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(final Object result)
      {
         final Boolean flagResult = (Boolean) result;
         // Redraws the rows only when the task was not cancelled, something changed and the list
         // still exists.
         if (!this.isCancelled() && flagResult && (owner.recyclerView != null))
         {
            final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
