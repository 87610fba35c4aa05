/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service,
 * using both direct calls on the bound instance and start intents that carry play, pause, stop,
 * previous and next actions. The playlist is either built at once from string-array resources or,
 * when it is expandable, loaded from or expanded into a JSON file by a separate playlist manager
 * service, whose results come back as local broadcasts. onStart binds the player service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the broadcast handlers only run between those two calls. Context-menu items set a track as
 * ringtone, notification or alarm after a chain of write-settings and storage permission checks,
 * share a text label, or drive downloads through a cache service. A track info dialog is filled by
 * background metadata tasks, and its contents survive activity recreation through saved instance
 * state.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu callback, which is why refreshPlaylistView passes this three times
 * to the PlaylistAdapter constructor.
 */
public class Audio137666
   extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
   PlaylistAdapter.ContextMenuListener
{
   // "normal" period between reload attempts (one day)
   private static final long MAX_PLAYLIST_AGE = 86400000L;

   private static boolean firstLaunch = true;
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable
    * queries it each time the base class asks whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * -1 means not resolved yet. onCreate() fills it from AppNames.getDefaultIndex(this), and the share
    * fallbacks pass it back to AppNames.getName().
    */
   int appNameId = -1;
   /**
    * Request code of a set-as action still waiting on a permission step: 1 ringtone, 2
    * notification, 3 alarm, -1 none. It outlives the settings screen and the permission dialogs so
    * that onActivityResult and onRequestPermissionsResult can resume the action, and every ending
    * path (grant, denial, cancel, negative button) resets it to -1.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Playlist index paired with pendingPermissionRequest; it is set and cleared together with it,
    * and onRequestPermissionsResult reads it instead of an index from the result.
    */
   private int pendingPermissionTrack = -1;

   /**
    * Replaced in onStart by the player type stored in the app's preferences.
    */
   private PlayerType streamType = PlayerType.STREAM;

   /**
    * Created on first use by setRepeatMode and then reused, so quickly repeated repeat-mode
    * changes replace the text of one toast instead of queueing several.
    */
   private Toast toast = null;
   private int savedPosition = -536870913;
   private int lastPosition = -536870913;
   /**
    * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
    * onStart and playTrack bind only while it is false.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called, before the connection callback arrives, so a second
    * onStart in that window doesn't bind again; onStop clears it with serviceBound.
    */
   private boolean serviceStarted = false;
   /**
    * Together with the next two flags, decides both whether onCreateItemContextMenu adds the
    * ringtone, notification and alarm entries and whether onContextItemSelected acts on them.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   /**
    * While false, the share entry is never added to the item context menu and group 4 in
    * onContextItemSelected falls through to the final return.
    */
   private boolean shareEnabled = false;
   /**
    * While false, onCreateOptionsMenu removes the share action from the toolbar menu.
    */
   private boolean shareMenuShown = false;
   /**
    * Toggled by the blink runnable after each visibility change, so successive runs alternate
    * between shown and hidden.
    */
   private boolean blinkVisible = false;
   /**
    * Bound to the thread that constructs the activity, the main thread; metadata callbacks post
    * their dialog work through it so that removeDialog and showDialog run there.
    */
   private final Handler handler = new Handler();

   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
    * onServiceConnected or refreshPlaylistView first has both a playlist and a service plays it
    * and resets it to -1.
    */
   private int autoPlayTrack = -1;
   boolean showingTrackInfo;                // true if TrackInfo dialog is showing
   /**
    * True only between onRetainCustomNonConfigurationInstance and the next onPause, i.e. during a
    * configuration change; onDestroy and onUserLeaveHint stop playback only when it is false.
    */
   private boolean activityRetained;

   /**
    * Each receiver field is null while unregistered; onStart creates and registers only when null,
    * and onStop unregisters and nulls it, so registrations never pile up across start/stop cycles.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   // View containing the entire track info dialog UI...
   private View infoDialogView;

   // ...and the track info data shown in it, saved across activity restarts.
   int trackInfoScrollY;

   /**
    * Track info texts shown by dialog 2: written by the metadata completion callbacks, read by
    * onPrepareDialog, and written to and read back from the instance state bundle so the dialog
    * can be rebuilt after recreation.
    */
   String trackInfoTitle,
         trackInfoAlbum,
         trackInfoArtist,
         trackInfoYear,
         trackInfoShoutcast,
         trackInfoDescription;

   // Item whose track info is being fetched by pendingMetadataTask
   AudioItem pendingTrackItem;
   /**
    * The running metadata task; it is cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and nulled when its result arrives.
    */
   TrackInfoTask pendingMetadataTask;
   /**
    * URL of the last live stream whose info request failed with error code -1 or -3;
    * isDifferentBadHtml then skips a new request for that same URL. Volatile so a write made on
    * one thread is visible on the others.
    */
   volatile String lastBadHtml;

   // true if the playlist can be expanded; checked in onRestart()
   private boolean playlistExpandable;
   /**
    * Request to play the first track once a playlist and the service are both present; onCreate
    * resets it to false.
    */
   private boolean autoPlayPending;
   // display rotation, captured in onCreate() and compared in onPause()
   private int displayRotation = -1;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Stays null when the playlist isn't expandable, because onCreateOptionsMenu then removes the
    * refresh item.
    */
   private MenuItem refreshItem;      // save this when onCreateOptionsMenu() is called
   /**
    * True when a refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
    * starts the spinner then, and the flag is saved across restarts under
    * "StartProgressWhenActionReady".
    */
   private boolean refreshSpinning;
   private boolean needRefreshAction; // set true if playlist is expandable

   /**
    * The displayed playlist; it may be swapped for the service's own copy when both are the same
    * playlist, or for the manager's copy after a load or expansion.
    */
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private PlaylistLoader playlistLoader;
   private AudioService audioService;
   /**
    * Non-null only while the cache service is bound; each cache action here falls back to starting
    * the service with an intent when it is null.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * Looked up lazily by the position handler and nulled in onStop, so a new layout after restart
    * is found again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;      // looked up lazily when the current time is shown
   private TextView titleView; // looked up lazily by setStatusText()
   /**
    * Last toolbar colour reported by the base class; -1 reports leave it unchanged.
    */
   private int toolbarColor;
   /**
    * Last status message; saved in the instance state and shown again by onCreate after
    * recreation.
    */
   private String statusText;

   // =============================================================================================
   // Inner classes
   // =============================================================================================

   // Blink timer
   private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
   {
      // Each run flips the current-time view between visible and invisible, so posting it at a
      // fixed interval makes the time blink.
      public void run()
      {
         if (currentTimeView != null)
         {
            // Applies the state stored by the previous run before inverting it: the first run,
            // with blinkVisible false, hides the view.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   private Runnable progressUpdater = new Runnable()
   {
      // Pushes the service's current position into the seek bar and time label, then reposts
      // itself after 1000 ms only while the service is playing, so the updates stop on their own
      // once playback pauses or ends.
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               final int position = audioService.getCurrentPosition();
               // -1 means the service has no position; the bar still receives -1 and the label is
               // reset to 0:00 instead of formatting a negative time.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  if (currentTimeView == null)
                  {
                     // Looked up on demand because onStop doesn't clear this field while the
                     // layout may lack the view; a missing view just skips the label.
                     currentTimeView = (TextView)findViewById(R.id.time_current);
                  }
                  if (currentTimeView != null)
                  {
                     currentTimeView.setText(TimeFormatter.format(position));
                  }
               }
               else
               {
                  seekBar.setProgress(position);
                  if (currentTimeView == null)
                  {
                     currentTimeView = (TextView)findViewById(R.id.time_current);
                  }
                  if (currentTimeView != null)
                  {
                     currentTimeView.setText("0:00");
                  }
               }
               // The next update is posted on the seek bar itself, so it runs on the UI thread; if
               // nothing is playing no update is scheduled.
               if (audioService.isPlaying())
               {
                  // Set up the next update
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   // Receives state-related messages from AudioService
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Broadcasts arrive through LocalBroadcastManager, so they come from inside this app
         // only.
         String action = intent.getAction();
         // The service serves one playlist at a time; when it holds another playlist, its state,
         // position and error messages don't describe these rows and are dropped.
         if (!isCurrentPlaylistActive())
         {
            return; // ignore notifications after switching playlists
         }

         // Any state change redraws every row, since the adapter's rows show playing and paused
         // state that may have changed for more than one row.
         if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
         {
            final String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
            final int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
         {
            // The seek bar may have been nulled by onStop, so it is looked up again before use; a
            // layout without it makes this broadcast a no-op.
            if (seekBar == null)
            {
               seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
               // A missing extra counts as position 0, e.g. 65000 ms is written to the bar and
               // formatted by TimeFormatter for the label.
               final int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               if (currentTimeView == null)
               {
                  currentTimeView = (TextView)findViewById(R.id.time_current);
               }
               if (currentTimeView != null)
               {
                  currentTimeView.setText(TimeFormatter.format(seekPosition));
               }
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
            // Errors go to the title view through setStatusText, which also keeps the text for
            // saving; a null message is ignored.
            final String msg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
            if (msg != null)
            {
               Audio137666.this.setStatusText(msg);
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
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
    * Handles the playlist manager's replies to the load, expand and save requests sent by
    * loadPlaylist, expandPlaylist and savePlaylist.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean wasPlaying = false;
         if ("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Despite its name, wasPlaying is true when the service has no playlist or has this
            // same playlist, meaning the new copy must replace the service's one; actual playback
            // state isn't checked.
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               wasPlaying = true;
            }

            // The modes are read before the playlist is replaced, so the stored repeat mode
            // overrides whatever mode the loaded file carried.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager hands over its result through a static slot rather than through the
            // intent.
            Playlist p = Audio137666_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Runs before the view refresh so the carried-over current index is what the
               // adapter shows.
               updatePlaylistCurrentIndex(playlist);
               refreshPlaylistView();
               // A loaded playlist is written back through the manager, which refreshes the saved
               // file.
               savePlaylist();
               if (wasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }
         }
         else if ("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved-playlist file available. So we need to expand and save the playlist.
            expandPlaylist();
         }
         else if ("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same test as in the loaded branch: the service gets the expanded copy when it has no
            // playlist or the same one.
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
            {
               wasPlaying = true;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist p = Audio137666_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updatePlaylistCurrentIndex(playlist);
               refreshPlaylistView();
               // No savePlaylist here, because expandPlaylist already asked the manager to save
               // after expanding.
               if (wasPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
               }
            }

            // The spinner is stopped even if the manager returned no playlist, so a failed
            // expansion doesn't leave it running.
            stopRefreshSpinner();
         }
         else if ("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status is sent as an enum constant name; PlaylistStatus.valueOf throws
            // IllegalArgumentException for a string that names no constant.
            String s = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
            if (s != null)
            {
               PlaylistStatus ps = PlaylistStatus.valueOf(s);
               switch (ps)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  // Only expansion starts the refresh spinner, so only an expansion error needs to
                  // stop it; save and load errors change nothing here.
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   // =============================================================================================

   // Our ServiceConnection for AudioService
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // We've bound to our service, cast the IBinder and get the Service instance
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         // Set before the playlist checks, so code running after this callback can bind-test
         // through serviceBound.
         serviceBound = true;
         // With no playlist yet, nothing is linked and any autoplay request stays pending for
         // refreshPlaylistView, which runs once the playlist arrives.
         if (playlist != null && audioService != null)
         {
            Playlist p = audioService.getPlaylist();
            // An empty or missing service playlist is replaced by ours; a different non-empty
            // playlist in the service is left alone.
            if (p == null || p.size() == 0)
            {
               // Link service to our playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               // Linking a playlist must not start playback by itself; explicit autoplay is
               // handled below.
               audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(p))
            {
               // The service already has our playlist, so use its copy
               playlist = p;
               // Adopting the service's copy keeps the current index and playback state that the
               // service already holds, and the adapter is repointed to that copy below.
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(p);
               }
            }
            // Runs whether or not the playlists matched above, since playTrack sets the service's
            // playlist itself.
            if (autoPlayTrack >= 0)
            {
               // play the track requested by the launching intent
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // pending autoplay without a track number, so play the first track
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      public void onServiceDisconnected(ComponentName arg0)
      {
         serviceBound = false;
      }
   };

   // Our ServiceConnection for AudioCacheService
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder holds a reference to the service; the cast assumes the binding was to
         // AudioCacheService.
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         // The shared cache file is selected first, then mergeAndDelete is called with the file
         // name specific to this activity.
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio137666_cache.dat");
      }
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         // The loader depends on the cache service and is dropped with it.
         playlistLoader = null;
      }
   };

   // =============================================================================================

   private String formatTrackLabel(AudioItem item)
   {
      // Builds the share text for an item: the title with artist, album and year in parentheses,
      // joined by ", " and each only when non-empty, then the URI for shareable items. For example
      // title "Boom", artist "Artist", album "Album" gives "Boom (Artist, Album)"; title alone
      // gives "Boom". A null item yields an empty label, which is still wrapped by listening_to
      // below.
      String label = "";
      String tempLabel;
      boolean hasArtist;
      boolean hasAlbum;
      boolean hasYear;
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of the three details is present, so a
            // bare title gets no empty "()".
            if (hasArtist || hasAlbum || hasYear)
            {
               tempLabel = title + " (";
               if (hasArtist)
               {
                  tempLabel += artist;
                  if (hasAlbum)
                  {
                     tempLabel += ", " + album;
                  }
                  if (hasYear)
                  {
                     tempLabel += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  tempLabel += album;
                  if (hasYear)
                  {
                     tempLabel += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  // Reached only with year alone, e.g. "Boom (" + "Y" and the closing parenthesis
                  // gives "Boom (Y)".
                  tempLabel = tempLabel + year;
               }
               tempLabel += ")";
            }
            else
            {
               tempLabel = title;
            }
            // tempLabel always holds at least the title here, so a shareable item gets "label uri"
            // with one space between.
            if (item.isShareable())
            {
               if (tempLabel.length() > 0)
               {
                  tempLabel += " ";
               }
               tempLabel += item.uri;
            }
            label = tempLabel;
         }
         else
         {
            // Without a title the URI becomes the whole label; when the URI is also empty, label
            // stays "".
            String path = item.uri;
            if (path != null && path.length() > 0)
            {
               label = item.uri;
            }
         }
      }
      // The label is wrapped by the listening_to format string.
      return getString(R.string.listening_to, label);
   }

   /**
    * First or second permission step of the set-as flow, after write-settings access is known: it
    * records the pending request, then either shows a rationale dialog, asks the system for
    * storage permission, or, when already granted, runs setTrackAs at once. Request codes 1, 2 and
    * 3 choose ringtone, notification and alarm.
    */
   private void checkStoragePermission(int requestCode, final int trackIndex)
   {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = trackIndex;
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
      {
         // The system asks for a rationale only after an earlier denial; the user confirms before
         // the real request is made.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Yes, the user wants to grant our permission request.
                        ActivityCompat.requestPermissions(Audio137666.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Any answer other than the positive button abandons the request.
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
               }
            });
            return;
         }
         // The outcome comes back through onRequestPermissionsResult with this same request code.
         ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
         return;
      }
      // Permission already granted: the action runs synchronously and the pending values are
      // cleared right after.
      switch (requestCode)
      {
         case 1:
         {
            setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2:
         {
            setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3:
         {
            setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         default:
         {
            break;
         }
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         final int id = v.getId();
         // Play always hands our playlist to the service first, then sends the play action with
         // the playlist's current index, or 0 without a playlist.
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               i.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
               startService(i);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               // Every play path logs the same analytics event with the screen type "Soundboard".
               Analytics.logEvent("Soundboard", "Play", "Audio137666");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               // Pause and stop go to the service as start intents carrying its own action
               // strings; nothing happens before the service is bound.
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == R.id.prev)
         {
            // When the service plays this playlist, the service moves and plays the previous
            // track; otherwise only the local index moves and the rows redraw, without playback.
            if (isCurrentPlaylistActive())
            {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();                   // move the playlist back one item, not playing whatever it points to
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               // Neither service nor playlist: the user is told there is no playlist.
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            // Same split as previous: service-driven when this playlist is active, local index
            // move otherwise.
            if (isCurrentPlaylistActive())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);                      // move the playlist forward one item, not playing whatever it points to
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
               final String msg = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
               final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
               final String msg = getString(R.string.audio_shuffle_is_off);
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, using the mode stored in
            // preferences, and shows a toast naming the new mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

   // =============================================================================================

   /**
    * Playing the selected track
    *
    * @param position position in list
    */
   @Override
   public void onItemClick(int position)
   {
      // position comes from the adapter; a negative one, such as RecyclerView's NO_POSITION of -1,
      // plays nothing.
      if (position < 0)
      {
         return; // ignore invalid positions
      }

      playTrack(position);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio137666");
   }

   // callback from PlaylistAdapter, builds context menu for individual playlist item
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Every item added below uses the row position as its item id, which onContextItemSelected
      // reads back; the group id selects the action, 1 to 4 here.
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);                  // context menu title is the track name
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs phone service as well; hasPhoneService counts a missing
         // TelephonyManager as having one.
         if (ringtoneEnabled && hasPhoneService())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   // =============================================================================================

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio137666_activity_title);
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
      // The possible parent activities come from a string-array resource.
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
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         // 50 is the request code used by requestSettingsPermission when it opens the system
         // write-settings screen.
         case 50:
         {
            // Returning from the system's "Modify system settings" screen
            if (canWriteSystemSettings())
            {
               // Both pending values must survive the settings screen; the flow then continues to
               // the storage permission step, so a full path is settings, storage permission, then
               // setTrackAs.
               if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
               {
                  // Requires external storage access permission
                  checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
               }
            }
            else
            {
               // The user returned without granting write-settings access, so the pending set-as
               // request is dropped.
               pendingPermissionRequest = -1;
               pendingPermissionTrack = -1;
            }
            break;
         }
         default:
         {
            break;
         }
      }
      // The base class still sees every result, including request 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      String trackLabel;
      Intent intent;
      // The item id is the playlist position set in onCreateItemContextMenu(). -1 is passed straight to
      // super.
      final int listPosition = menuItem.getItemId();
      if (listPosition != -1)
      {
         // The group id chooses the action and the item id gives the playlist position.
         final int group = menuItem.getGroupId();

         // Group 6 asks for track info: it stores the item and opens progress dialog 3, whose
         // onPrepareDialog starts the metadata task.
         final int GROUP_PLAYLIST_ITEM = 6;

         switch (group)
         {
            case GROUP_PLAYLIST_ITEM:
            {
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(listPosition);
                  if (item != null)
                  {
                     boolean live = item.type.isLiveStream();
                     // Must be set before showDialog(3), because onPrepareDialog reads it and
                     // closes the dialog when it is null.
                     pendingTrackItem = item;
                     showDialog(3);
                  }
               }
               return true;
            }
            case 1:
            {
               if (ringtoneEnabled)
               {
                  // Without write-settings access the settings screen comes first; with it, the
                  // storage permission check follows directly.
                  if (canWriteSystemSettings())
                  {
                     checkStoragePermission(1, listPosition);
                  }
                  else
                  {
                     requestSettingsPermission(1, listPosition);
                  }
                  // The selection is consumed even when the action is still waiting for a
                  // permission answer.
                  return true;
               }
               break;
            }
            case 2:
            {
               if (notificationEnabled)
               {
                  if (canWriteSystemSettings())
                  {
                     checkStoragePermission(2, listPosition);
                  }
                  else
                  {
                     requestSettingsPermission(2, listPosition);
                  }
                  return true;
               }
               break;
            }
            case 3:
            {
               if (alarmEnabled)
               {
                  if (canWriteSystemSettings())
                  {
                     checkStoragePermission(3, listPosition);
                  }
                  else
                  {
                     requestSettingsPermission(3, listPosition);
                  }
                  return true;
               }
               break;
            }
            // Share sends the formatted track label as plain text through ACTION_SEND; a missing
            // playlist or item gives a toast and no intent.
            case 4:
            {
               if (shareEnabled)
               {
                  intent = null;
                  if (playlist != null)
                  {
                     AudioItem item = playlist.getItem(listPosition);
                     if (item != null)
                     {
                        trackLabel = formatTrackLabel(item);
                        // Fallback label built from the app name chosen by appNameId.
                        if (trackLabel.length() == 0)
                        {
                           trackLabel = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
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
                  if (intent != null)
                  {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            }
            // Download-then-play: the play intent is wrapped in a PendingIntent that the cache
            // service fires when the download is done; it names the playlist and the manager
            // prefix, and carries a second PendingIntent that reloads the saved playlist file so
            // the service can rebuild the playlist if needed.
            case 11:
            {
               // Download the track, then play it
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(listPosition);
                  // Only remote, non-live items can be downloaded.
                  if (item != null && item.isRemote() && !item.type.isLiveStream())
                  {
                     // Each PendingIntent gets its own request code from RequestCodes.next(), so
                     // the load and play intents don't collide with other pending intents made
                     // here.
                     int requestCode = RequestCodes.next();
                     String title = item.title;

                     intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", listPosition);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                     if (playlist != null)
                     {
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                     }
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137666_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty())
                     {
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio137666_PlaylistManager.createLoadIntent(this, "Audio137666_playlist.json");
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                     if (pendingIntent != null)
                     {
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // start intent carries the same URI, the autoplay flag and the
                        // PendingIntent.
                        if (cacheService != null)
                        {
                           cacheService.download(item.uri, false, true, pendingIntent);
                        }
                        else
                        {
                           Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                           downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio137666");
                        return true;
                     }
                     // A null PendingIntent means the play action can't be scheduled, so the user
                     // is told and the download isn't started.
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
               break;
            }
            // Queue-only download: same remote, non-live test, but without autoplay.
            case 12:
            {
               // Queue the download
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(listPosition);
                  if (item != null && item.isRemote() && !item.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.queueDownload(item.uri);
                        return true;
                     }
                     intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            // Cancelling needs the bound cache service; without it the case falls through to the
            // final return.
            case 13:
            {
               // Cancel the download
               if (playlist != null && cacheService != null)
               {
                  AudioItem item = playlist.getItem(listPosition);
                  if (item != null)
                  {
                     cacheService.cancelDownload(item.uri);
                     return true;
                  }
               }
               break;
            }
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
            {
               playTrack(listPosition);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               Analytics.logEvent("Soundboard", "Play", "Audio137666");

               return true;
            }
            // Pause and stop act only when the service is on this playlist and this row is its
            // current track; other rows fall through.
            case 16:
            {
               // Pause
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
               {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
               }
               break;
            }
            case 17:
            {
               // Stop
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
               {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
               }
               break;
            }
            // Rewind: for the current track the player seeks to 0 and the stored progress is
            // reset; for other rows only the stored progress in the cache is reset. The rows
            // redraw only when something changed.
            case 18:
            {
               // Skip to beginning
               boolean changed = false;
               if (audioService != null && playlist != null)
               {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition))
                  {
                     audioService.playerType = 1;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null)
                     {
                        cacheService.setItemProgress(playlist.getUri(listPosition), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUri(listPosition), 0);
                     changed = true;
                  }
                  if (changed)
                  {
                     // Updating current progress in row
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                        return true;
                     }
                  }
               }
               break;
            }
            // Delete the cached file, directly through the bound cache service or with a DELETE
            // start intent.
            case 19:
            {
               // Delete the cached file
               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(listPosition);
                  if (item != null)
                  {
                     if (cacheService != null)
                     {
                        cacheService.deleteCachedFile(item.uri);
                        return true;
                     }
                     intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                     startService(intent);
                     return true;
                  }
               }
               break;
            }
            default:
            {
               return super.onContextItemSelected(menuItem);
            }
         }
         // Reached after a break from a disabled or inapplicable case; the selection is still
         // reported as handled.
         return true;
      }
      return super.onContextItemSelected(menuItem);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      boolean restored;
      Intent i;
      super.onCreate(savedInstanceState);

      // Obtained here so that onStart can register the receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio137666_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // With a fixed size, adapter content changes don't trigger a new measure of the
      // RecyclerView.
      recyclerView.setHasFixedSize(true); // changes in content don't change the layout size of the RecyclerView
      layoutManager = new LinearLayoutManager(this); // use a linear layout manager
      recyclerView.setLayoutManager(layoutManager);
      // Resolved once per instance; the share fallbacks read it later.
      if (appNameId == -1)
      {
         appNameId = AppNames.getDefaultIndex(this);
      }
      // Restores the track-info and refresh state written by onSaveInstanceState; the keys must
      // match that method's keys exactly.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A non-null item means a metadata fetch was running when the old instance was destroyed.
         restored = pendingTrackItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The status text is pushed to the title view again, since the new layout starts without
         // it.
         if (statusText != null)
         {
            setStatusText(statusText);
         }
         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restored = false;
      }

      i = getIntent();
      if (i != null)
      {
         // -1 when the launching intent names no track.
         autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
         i.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      // While the manager is still loading or expanding, no new request is sent; its broadcast
      // will deliver the playlist. Expandability is computed only on a fresh start, since after
      // recreation it came from the bundle.
      if (Audio137666_PlaylistManager.isLoadingOrExpanding(this))
      {
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio137666_track_types, R.array.Audio137666_track_files);
         }
         // Only expansion shows the spinner; a plain load doesn't.
         if (Audio137666_PlaylistManager.isExpanding(this))
         {
            startRefreshSpinner();
         }
      }
      else
      {
         // Expandable playlists are loaded from the saved file through the manager; others are
         // built right here from resources.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio137666_track_types, R.array.Audio137666_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            final long maxAge = (showingTrackInfo || restored) ? 0L : MAX_PLAYLIST_AGE; // avoid a full reload after recreating the activity with track info pending
            // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
            // PlaylistManagerReceiver.
            loadPlaylist(maxAge);
         }
         else
         {
            // The non-expandable path builds the playlist synchronously from the four resource
            // arrays, using the same id string as expandPlaylist.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio137666/playlist_589630_617121_137666";
            Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio137666_track_files, R.array.Audio137666_track_titles, R.array.Audio137666_track_descriptions, R.array.Audio137666_track_types);
            withResources.source = Playlist.PlaylistSource.MANUAL;
            withResources.shuffleMode = getShuffleMode();
            withResources.repeatMode = getRepeatMode();
            withResources.className = getClass().getName();
            playlist = withResources.build();
            refreshPlaylistView();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         // Stored for onPause, which compares it with the rotation at pause time to tell a
         // rotation apart from leaving.
         displayRotation = display.getRotation();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         // Dialog 2 is the track info dialog; its view is kept so onPrepareDialog can fill it and
         // onSaveInstanceState can read its scroll position.
         case 2:
         {
            LayoutInflater inf = LayoutInflater.from(this);
            infoDialogView = inf.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int whichButton)
               {
                  // Closing the dialog either way clears the flag, so it isn't reopened after a
                  // restart.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();
         }
         // Dialog 3 is the indeterminate "getting track info" progress dialog; cancelling it
         // cancels the running fetch and removes the dialog so the next showDialog(3) builds and
         // prepares it again.
         case 3:
         {
            ProgressDialog d = new ProgressDialog(this);
            d.setMessage(getString(R.string.getting_track_info));
            d.setIndeterminate(true);
            d.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  if (pendingMetadataTask != null)
                  {
                     pendingMetadataTask.cancel(true);
                     pendingMetadataTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            return d;
         }
      }
      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu); // inflate the menu and add items to the action bar if it is present
      // The share action is shown as a toolbar icon only when shareMenuShown is set; otherwise it
      // is removed from the menu.
      if (shareMenuShown)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // The refresh action exists only for expandable playlists; its item is kept so the spinner
      // can be started and stopped later.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         // Starts a spinner that was requested before this menu existed.
         if (refreshSpinning)
         {
            startRefreshSpinner();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class gets the inflater as well, to add its own items.
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Retries the banner when the base class reports a delayed ad load.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      if (audioService != null && !activityRetained)
      {
         // Not a configuration change, so stop the player
         if (audioService.isPlaying())
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      // cancel(true) may interrupt the worker thread; the task and its item are dropped so no
      // later callback refers to them.
      if (pendingMetadataTask != null)
      {
         pendingMetadataTask.cancel(true);
         pendingMetadataTask = null;
      }
      pendingTrackItem = null;
      // The reference is dropped; the connection itself was released in onStop.
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handle item selection
      boolean handled = false;
      final Playlist.RepeatMode repeatMode;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            // Always answers with a "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is stored first so refreshPlaylistView can return to it once the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio137666");

            handled = true;
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               // A null message means the menu choice shows no toast.
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }
         case R.id.share:
         {
            String label = "";
            // An active service provides the now-playing text, unless it is the "no track"
            // placeholder, followed by the URI of a shareable current item; without an active
            // service the playlist's current item is formatted instead.
            if (audioService != null && audioService.isActive())
            {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  label = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isShareable())
               {
                  if (label.length() > 0)
                  {
                     label += " ";
                  }
                  label += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               label = formatTrackLabel(playlist.getCurrentItem());
            }
            // Nothing to describe, so the label falls back to the app name.
            if (label.length() == 0)
            {
               label = getString(R.string.listening_to, AppNames.getName(this, appNameId));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
         {
            final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         }
         case R.id.shuffle_mode_on:
         {
            final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            // Stop counts as handled even when the service isn't bound.
            handled = true;
            break;
         }
      }
      // Unhandled ids go to the base class, whose result decides the return value.
      if (!handled)
      {
         if (!super.onOptionsItemSelected(item))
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
      // Only a playing service is considered; the rotation test below tells leaving the screen
      // apart from turning it.
      if (audioService != null && audioService.isPlaying())
      {
         Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         if (display != null)
         {
            // Stop playback unless the activity is being paused for a rotation
            if (displayRotation == display.getRotation())
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
      }
      // The scroll position is saved on every pause, so refreshPlaylistView can restore it.
      saveListPosition();
      // Cleared here and set again by onRetainCustomNonConfigurationInstance, which runs after
      // onPause during a configuration change, so onDestroy sees true only in that case.
      activityRetained = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      View v;
      View line;
      TextView text;

      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case 2:
         {
            // Populate TrackInfo dialog
            if (!showingTrackInfo || infoDialogView == null)
            {
               return;
            }
            TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // An empty or null title shows the track_has_no_title string instead.
               String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
               titleText.setText(s);
            }

            v = infoDialogView.findViewById(R.id.artist_heading);
            line = infoDialogView.findViewById(R.id.artist_line);
            text = (TextView)infoDialogView.findViewById(R.id.artist_text);
            // Each section (heading, divider line and text) is shown only when its value is
            // non-empty; otherwise all three are GONE so no empty section takes space. The same
            // pattern repeats for album, year, stream status and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (v != null)
               {
                  v.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (v != null)
               {
                  v.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            v = infoDialogView.findViewById(R.id.album_heading);
            line = infoDialogView.findViewById(R.id.album_line);
            text = (TextView)infoDialogView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (v != null)
               {
                  v.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (v != null)
               {
                  v.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            v = infoDialogView.findViewById(R.id.year_heading);
            line = infoDialogView.findViewById(R.id.year_line);
            text = (TextView)infoDialogView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (v != null)
               {
                  v.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (v != null)
               {
                  v.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            v = infoDialogView.findViewById(R.id.shoutcast_heading);
            line = infoDialogView.findViewById(R.id.shoutcast_line);
            text = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
            // The stream-status text is non-empty only for live streams that returned info, so
            // other tracks hide this section.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (v != null)
               {
                  v.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (v != null)
               {
                  v.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            v = infoDialogView.findViewById(R.id.description_heading);
            line = infoDialogView.findViewById(R.id.description_line);
            text = (TextView)infoDialogView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (v != null)
               {
                  v.setVisibility(View.VISIBLE);
               }
               if (line != null)
               {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null)
               {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position once the view is laid out
                  final ScrollView s = ((ScrollView)infoDialogView.findViewById(R.id.scrollview));
                  if (s != null)
                  {
                     Runnable r = new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           s.scrollTo(0, trackInfoScrollY);
                        }
                     };
                     // Posted so the scroll runs after the text has been laid out; scrolling
                     // earlier would hit a view that has no height yet.
                     s.post(r);
                  }
               }
            }
            else
            {
               if (v != null)
               {
                  v.setVisibility(View.GONE);
               }
               if (line != null)
               {
                  line.setVisibility(View.GONE);
               }
               if (text != null)
               {
                  text.setVisibility(View.GONE);
               }
            }

            break;
         }
         case 3:
         {
            // Create a task to get track's info and set it up to handle completion
            final AudioItem item = pendingTrackItem;
            // No item to fetch, e.g. after a restart that didn't restore one; the dialog is
            // removed by a posted runnable, after onPrepareDialog has returned.
            if (item == null)
            {
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(3);
                     }
                  });
               }
            }
            else
            {
               // Live streams use StreamInfoTask2 unless this URL has already failed, in which
               // case empty info is shown at once.
               if (item.type.isLiveStream())
               {
                  if (isDifferentBadHtml(item.uri))
                  {
                     pendingTrackItem = item;
                     StreamInfoTask2.DownloadListener c = new StreamInfoTask2.DownloadListener()
                     {
                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                           showTrackInfo(item, trackInfo);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Codes -1 and -3 mark the URL as failing so the next request for it
                            // skips the network; other errors leave the dialog open.
                            if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                        }
                    };
                     StreamInfoTask2 task = new StreamInfoTask2(c);
                     pendingMetadataTask = task;
                     task.execute(item.uri);
                  }
                  else
                  {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               }
               else
               {
                  // Non-live items use a listener that closes the progress dialog, fills the
                  // fields, using empty strings when info is null, and opens dialog 2.
                  pendingTrackItem = item;
                  TrackInfoListener c = new TrackInfoListener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info) {
                         pendingMetadataTask = null;
                         pendingTrackItem = null;
                         removeDialog(3);
                         trackInfoTitle = item.title;
                         trackInfoArtist = info != null ? info.artist : "";
                         trackInfoAlbum = info != null ? info.album : "";
                         trackInfoYear = info != null ? info.year : "";
                         trackInfoShoutcast = "";
                         trackInfoDescription = item.description;
                         trackInfoScrollY = 0;
                         showingTrackInfo = true;
                         showDialog(2);
                     }
                 };

                  // ...and set up a pending task of the appropriate type
                  if (item.isAsset())
                  {
                     AssetInfoTask task = new AssetInfoTask(c);
                     pendingMetadataTask = task;
                     try
                     {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes the asset path, e.g. folder "sounds" and
                        // uri "a.mp3" give "sounds/a.mp3"; a null or empty folder leaves the uri
                        // as is.
                        if (folder != null && !"".equals(folder))
                        {
                           path = folder + "/" + path;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, which lands in the catch below.
                        task.execute(getAssets().openFd(path));
                     }
                     catch (IOException e)
                     {
                        // On failure the pending state is cleared and the progress dialog is
                        // closed, so the user isn't left waiting.
                        e.printStackTrace();
                        pendingMetadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(3);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     StreamInfoTask task = new StreamInfoTask(c);
                     pendingMetadataTask = task;
                     task.execute(item.uri);
                  }
               }
            }
            break;
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu sub = repeatItem.getSubMenu();
         if (sub != null)
         {
            // The repeat submenu is checked from the saved repeat mode. ONE_TRACK checks the
            // single item, ALL_TRACKS the all item, and every other mode checks the off item.
            int id = R.id.repeat_mode_off;
            final Playlist.RepeatMode repeatMode = getRepeatMode();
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
            MenuItem item = sub.findItem(id);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }
      // The base class can still adjust the menu after the repeat check mark is set.
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Codes 1 to 3 are this activity's set-as requests; others belong to the base class.
      switch (requestCode)
      {
         case 1:
         {
            // grantResults can be empty when the request was interrupted, so the length is checked
            // before index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // The track comes from the pending field, since the result carries only permissions
               // and grants.
               setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3:
         {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // Cleared in every case, granted or not, so a later result can't reuse stale values.
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onRestart()
   {
      PlaylistStatus status;
      super.onRestart();
      // Only expandable playlists are refreshed on return: EXPANDED asks for a new expansion,
      // SAVED reloads the file with the one-day max age, and any other status does nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();
         status = Audio137666_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(MAX_PLAYLIST_AGE);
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
      // called on a configuration change - need to keep track so we don't stop music
      activityRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      // The item is written only while a fetch is running, so onCreate's null check tells whether
      // one was interrupted.
      if (pendingTrackItem != null)
      {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem); // non-null while track info is being fetched
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live dialog only while it is showing; otherwise the
      // key is omitted and onCreate reads the default of 0.
      if (showingTrackInfo && infoDialogView != null)
      {
         final View s = infoDialogView.findViewById(R.id.scrollview);
         if (s != null)
         {
            trackInfoScrollY = s.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      // The key names differ from the field names; onCreate reads the same keys back.
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Refreshed on each start, so a change made elsewhere is picked up.
      streamType = PodcastPreferences.getPlayerType(this);

      // Binding starts only when neither bound nor already binding; BIND_AUTO_CREATE creates the
      // soundboard service if needed, and audioConnection receives the instance.
      if (!serviceBound)
      {
         if (!serviceStarted)
         {
            // Bind to the player service
            serviceStarted = true;
            Intent i = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
         }
      }
      // The filters list every action that the matching receiver checks; the receivers are
      // registered with LocalBroadcastManager, so only broadcasts from inside the app reach them.
      if (audioServiceReceiver == null)
      {
         // Set up handler of messages from AudioService
         IntentFilter f = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
         f.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
         f.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
         f.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
         f.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, f);
         }
      }
      if (ringtoneReceiver == null)
      {
         // Set up handler of messages from SetRingtoneService
         IntentFilter f = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
         f.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, f);
         }
      }
      if (playlistReceiver == null)
      {
         // Set up handler of messages from the playlist manager
         IntentFilter f = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_LOADED");
         f.addAction("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         f.addAction("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_SAVED");
         f.addAction("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         f.addAction("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, f);
         }
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // The playlist is saved unless the manager is already saving or expanding, since an
      // expansion saves its own result.
      if (playlistExpandable && !Audio137666_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // The sync task is cancelled before the service references it reads go away.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from our service
      if (serviceBound)
      {
         // Both flags are cleared so the next onStart binds again.
         unbindService(audioConnection);
         serviceBound = false;
         serviceStarted = false;
      }

      // Disconnect local message handlers
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Views are dropped and looked up again lazily after the next start.
      titleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int previousIndex)
   {
      // -1 reports are ignored and keep the last colour.
      if (color != -1)
      {
         toolbarColor = color;
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Leaving the app, as opposed to a configuration change, stops playback.
      if (audioService != null)
      {
         if (!activityRetained)
         {
            // The user is leaving the activity, not rotating it, so stop playback
            if (audioService.isPlaying())
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * The same listener handles both buttons and tells them apart by the which argument; back or
    * outside taps go to cancelListener.
    */
   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The playlist index is set first so the adapter row and the service agree on the current
    * track; an index with no adapter item plays nothing. The play intent also binds the service
    * when it isn't bound yet, reusing the same intent.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so setStatusText looks the view up again after a track change.
            titleView = null;
            if (!serviceBound)
            {
               serviceStarted = true;
               bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
         }
      }
   }

   /**
    * Creates the adapter on the first call and later only points it at the current playlist, then
    * scrolls back to the saved row and settles any autoplay request.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137666));
      }
      else
      {
         final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // Row index stored by saveListPosition; 0 when none is stored.
         int lastItem = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(lastItem);
         }
      }

      if (playlist != null && audioService != null)
      {
         boolean playIt = false;
         // Autoplay starts only while the service is stopped, or paused on a different playlist.
         // Otherwise the request is dropped. Either way it is cleared so it happens at most once.
         if (autoPlayTrack >= 0)
         {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: service paused on the same playlist gives isStopped false and same true, so
            // playIt is false and the request is just cleared.
            playIt = audioService.isStopped() || (audioService.isPaused() && !same);
            if (playIt)
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else
         {
            if (!autoPlayPending)
            {
               // Nothing pending, so there is nothing to clear.
               return;
            }
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            playIt = audioService.isStopped() || (audioService.isPaused() && !same);
            if (playIt)
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Asks the manager to load the saved JSON file, passing maxAge in milliseconds; the answer
    * comes back as a broadcast.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.action.LOAD", null, this, Audio137666_PlaylistManager.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137666_playlist.json");
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * The template playlist goes into the manager's static slot before the service starts, along
    * with the resource ids it expands from; SAVE_AFTER_EXPANDING makes the manager write the file
    * itself. The spinner started here is stopped by the EXPANDED or ERROR_EXPANDING broadcast.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137666_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio137666/playlist_589630_617121_137666";
      expander.source = Playlist.PlaylistSource.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio137666_PlaylistManager.setCurrentPlaylist(expander.build()); // request manager to expand our custom playlist
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137666_track_files);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137666_track_titles);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137666_track_descriptions);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137666_track_types);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137666_playlist.json");
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshSpinner();
   }

   /**
    * Returns the sequential mode.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * The repeat mode lives in a shared preferences file under REPEAT_MODE, defaulting to OFF;
    * Playlist.RepeatMode.valueOf throws for a stored name that isn't a constant. The playlist,
    * service and OFF fallbacks apply only when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
      Playlist.RepeatMode mode = null;
      if (prefs != null)
      {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Writes the mode to the service, the playlist and the preferences, so getRepeatMode and
    * playlists reloaded later agree; commit writes synchronously. A non-empty message is shown in
    * the shared toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      final SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null)
         {
            ed.putString("REPEAT_MODE", repeatMode.name());
            ed.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         if (message != null && message.length() > 0)
         {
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
    * Records the pending set-as request, then asks the user before opening the system
    * write-settings screen for this package; the result returns to onActivityResult under code 50.
    */
   private void requestSettingsPermission(final int requestCode, final int trackIndex)
   {
      pendingPermissionRequest = requestCode;
      pendingPermissionTrack = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Yes, the user wants to grant our permission request
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                  final int oaktOnActivityResult_MODIFY_SYSTEM_SETTINGS = 50;
                  startActivityForResult(intent, oaktOnActivityResult_MODIFY_SYSTEM_SETTINGS);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialog)
         {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
         }
      });
   }

   /**
    * The checks run in order: external storage mounted, playlist present, valid index, not a live
    * stream, and for ringtones phone service. Each failure shows a toast; success hands the item,
    * its folder and the sound type to SetRingtoneService.
    */
   private void setTrackAs(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (selectedItem != null)
            {
               // Make sure track isn't a live stream
               if (selectedItem.type.isLiveStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Without phone service a ringtone is of no use, so disallow
               if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", selectedItem);
               intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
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
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types used here have labels; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeLabel(int type)
   {
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * Write-settings became a separate runtime grant at API 23; on older versions it is treated as
    * granted.
    */
   private boolean canWriteSystemSettings()
   {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager counts as having phone service, so only a device reporting
    * PHONE_TYPE_NONE is refused.
    */
   private boolean hasPhoneService()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Gives "soundboard_event".
    */
   private static String getAnalyticsEventName()
   {
      return "Soundboard".toLowerCase() + "_event";
   }

   /**
    * Shows the spinner by expanding the refresh action view; before the menu exists the request is
    * kept in refreshSpinning and replayed by onCreateOptionsMenu.
    */
   private void startRefreshSpinner()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshSpinning = false;
      }
      else
      {
         // remember to start it once the menu item exists
         refreshSpinning = true;
      }
   }

   private void stopRefreshSpinner()
   {
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cleared even without a menu item, so a pending start doesn't replay later.
      refreshSpinning = false;
   }

   /**
    * True only when the service is bound, a playlist exists and the service holds that same
    * playlist.
    */
   private boolean isCurrentPlaylistActive()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * False for null or for the URL remembered as failing, so that URL isn't fetched again.
    */
   private boolean isDifferentBadHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   // Carries the service's current track over to the new playlist and hands it to the service
   private void updatePlaylistCurrentIndex(Playlist p)
   {
      // Nothing is carried over without a service or a new playlist.
      if (audioService != null && p != null)
      {
         Playlist p1 = audioService.getPlaylist();
         if (p1 != null)
         {
            Playlist.prepare();
            // When the service's playlist doesn't match the old one but is the same as p, its
            // current index is used directly only if that row is the item the service is playing;
            // otherwise p is searched by item and then by URI. For example, a current item found
            // at index 4 of p makes 4 the current index.
            if (!p1.matches(playlist))
            {
               if (!p1.isSamePlaylist(p))
               {
                  return;
               }
               int index = p1.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(p1.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem compItem = audioService.getCurrentItem();
                  if (compItem != null)
                  {
                     index = p.indexOf(compItem);
                     if (index == -1)
                     {
                        index = p.indexOfUri(compItem.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               // An index not found in p (-1) leaves p's current index unchanged.
               if (p.isValidIndex(index))
               {
                  p.setCurrentIndex(index);
               }
            }
            // The playback position is copied across so the service can resume where it was.
            p.playbackPosition = audioService.getPlaybackPosition();
         }
         // p is handed to the service even when the service had no playlist before.
         audioService.setPlaylist(p);
         audioService.playerType = 1;
      }
   }

   private void setStatusText(String message)
   {
      // Kept for onSaveInstanceState; the view is looked up lazily because onStop clears it.
      statusText = message;
      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(message);
      }
   }

   /**
    * The playlist goes into the manager's static slot before the SAVE request, since the manager
    * takes it from there and not from the intent.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.action.SAVE", null, this, Audio137666_PlaylistManager.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137666_playlist.json");
      Audio137666_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // -1 means no row is completely visible, and 0 is stored instead; commit writes
         // synchronously.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1)
         {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
               ed.putInt("listIndex", index);
               ed.commit();
            }
         }
      }
   }

   /**
    * Shows live-stream info: the pending state is cleared at once, and the dialog work is posted
    * to the handler so removeDialog and showDialog run on its thread.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
   {
      pendingMetadataTask = null;
      pendingTrackItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);

               // TrackInfo2.empty() is compared by reference, so only that shared instance counts
               // as no information.
               if (trackInfo != null && trackInfo != TrackInfo2.empty())
               {
                  String sep = System.getProperty("line.separator");
                  // Title, two line separators, then the stream's song title; with no song title
                  // just the item title.
                  trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + sep + sep + trackInfo.getSongTitle() : item.title;
                  // The status block has five lines: online or offline, current and unique
                  // listeners, peak, maximum listeners and bitrate.
                  trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);
               isDifferentBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Reconciles each playlist item's cache entry with the cached file, the network state and the
    * player state off the UI thread, returning whether any entry changed; onPostExecute then
    * redraws the rows.
    */
   final class CacheSyncTask
      extends AsyncTask
   {
      Audio137666 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] objects)
      {
         boolean dataChanged = false;
         // Without both a playlist and the cache service there is nothing to reconcile, and false
         // is returned.
         if (activity.playlist != null && activity.cacheService != null)
         {
            boolean onWifi = NetworkState.isWifi();
            boolean online = NetworkState.isConnected();
            if (activity.audioService != null)
            {
               final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // For another playlist the empty item stands in as current, so no row matches it.
               AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               CacheItem.CacheState state;
               // Each pass checks isCancelled, so cancellation in onStop ends the loop between
               // items.
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String path = item.uri;
                     CacheItem cacheItem;

                     boolean isPlaying = item.isSameAs(currentItem);

                     // Bring the cache entry in line with the cached file and the network state
                     if (activity.cacheService.hasItem(path))
                     {
                        cacheItem = activity.cacheService.getCacheItem(path);
                        // A saved entry is unsaved when off Wi-Fi or when its file is missing.
                        if (cacheItem.saved)
                        {
                           boolean toggleSave = !onWifi || !cacheFileExists(activity, cacheItem.fileName);
                           if (toggleSave)
                           {
                              activity.cacheService.setItemSaved(path, false);
                              dataChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean toggleSave = onWifi && cacheFileExists(activity, cacheItem.fileName);
                           if (toggleSave)
                           {
                              activity.cacheService.setItemSaved(path, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                           dataChanged = true;
                        }

                        state = cacheItem.state;
                        // Queued entries are queued again while online, only for remote non-live
                        // items.
                        if (online && state == CacheItem.CacheState.QUEUED)
                        {
                           boolean toggleDownload = item.isRemote() && !item.type.isLiveStream();
                           if (toggleDownload)
                           {
                              activity.cacheService.queueDownload(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
                        {
                           boolean toggleStop = !samePlaylist || !isPlaying; // true if this item is no longer the one the service plays
                           if (toggleStop)
                           {
                              activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                              dataChanged = true;
                           }
                        }
                     }

                     // Mirror the player's state for the current item
                     if (samePlaylist && isPlaying)
                     {
                        // The current row takes STREAMING or PLAYING while the service plays, or
                        // PAUSED while it is paused.
                        if (activity.audioService.isPlaying())
                        {
                           activity.cacheService.setItemStatus(path, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                           dataChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                           dataChanged = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the player service only the saved and downloaded reconciliation runs, the
               // same rules as above.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); ++i)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String path = item.uri;
                     if (activity.cacheService.hasItem(path))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                        if (cacheItem.saved)
                        {
                           boolean toggleSave = !onWifi || !cacheFileExists(activity, cacheItem.fileName);
                           if (!toggleSave)
                           {
                              continue;
                           }
                           activity.cacheService.setItemSaved(path, false);
                        }
                        else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        {
                           continue;
                        }
                        else
                        {
                           boolean toggleSave = onWifi && cacheFileExists(activity, cacheItem.fileName);
                           if (toggleSave)
                           {
                              activity.cacheService.setItemSaved(path, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                        }
                        dataChanged = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            final AudioCacheService cs = activity.cacheService;
         }
         return new Boolean(dataChanged);
      }

      @Override
      protected final void onPostExecute(Object o)
      {
         Boolean dataChanged = (Boolean)o;
         // A cancelled task doesn't touch the views.
         if (!isCancelled())
         {
            // Update adapter
            if (dataChanged && activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      private boolean cacheFileExists(Audio137666 activity, final String file)
      {
         // True only for a non-empty name whose path, resolved by the cache service, exists on
         // disk.
         return activity.cacheService != null && file != null && file.length() > 0 && new File(activity.cacheService.getFilePath(file)).exists();
      }
   }

}
