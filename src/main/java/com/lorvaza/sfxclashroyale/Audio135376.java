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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the playback buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so refreshAdapter passes this activity three times when it creates
 * the adapter.
 */
public class Audio135376 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean defaultEnabled = true;

   /**
    * Static, so one checker is shared by every instance; isParentReachable asks it about this
    * activity with the "material" key.
    */
   private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

   /**
    * The play list.
    */
   private Playlist _playlist;

   /**
    * Dropped to null whenever the cache service disconnects.
    */
   private PlaylistLoader pendingLoader;

   /**
    * The play list view.
    */
   protected RecyclerView recyclerView;

   /**
    * Used to get information about the current positions of the recycler view.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Decides whether onCreateOptionsMenu keeps the refresh toolbar item; set to true whenever the
    * playlist is expandable, and saved and restored under "NeedRefreshAction" so a recreated
    * activity shows the same menu.
    */
   private boolean needRefresh;
   /**
    * Held only while needRefresh is true; collapseRefreshItem and expandRefreshItem act on it, and
    * while it is still null they record the wanted state in progressShown instead.
    */
   private MenuItem refreshItem;
   /**
    * True when progress was asked for on the refresh item before the options menu existed;
    * onCreateOptionsMenu applies it once the item is found, and it survives recreation under
    * "StartProgressWhenActionReady".
    */
   private boolean progressShown;
   /**
    * Result of Playlist.isExpandable on the track type and file arrays; when true the playlist
    * travels through the playlist manager (load, expand, save), otherwise onCreate builds it
    * directly and nothing is saved on stop.
    */
   private boolean playlistExpandable;

   /**
    * For making toasts.
    */
   private Toast toast = null;

   /**
    * Object to sync cache and playlist (update items according to cache status).
    */
   private CacheSyncTask syncTask;

   /**
    * The service that plays back the audio.
    */
   private AudioService audioService;
   /**
    * Overwritten from PodcastPreferences every time onStart runs, so the initial STREAM value only
    * lasts until the first start.
    */
   private PlayerType podcastMode = PlayerType.STREAM;
   private int primaryTextColor = -536870913;
   private int secondaryTextColor = -536870913;
   /**
    * The four feature flags gate both the entries onCreateItemContextMenu adds and the actions
    * onContextItemSelected performs, so a disabled entry does nothing even if its group id
    * arrives; share starts false, so its entry is not offered.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = false;

   /**
    * The SeekBar, TextViews, and Views in the playback control area.
    */
   private SeekBar seekBar;
   /**
    * Looked up lazily by setStatusText and cleared in onStop and playTrack, so the next status
    * message fetches the view again.
    */
   private TextView titleView;
   /**
    * Looked up lazily by the position receiver and progressTask, and toggled by blinkTask.
    */
   private TextView currentTimeView;
   /**
    * Last text passed to setStatusText; saved under "StatusText" and reapplied in onCreate, so an
    * error message survives rotation.
    */
   private String statusText;

   /**
    * True if the track info dialog is visible.
    */
   boolean showingTrackInfo;
   /**
    * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the sections;
    * onSaveInstanceState reads the scroll offset of its scroll view.
    */
   private View trackInfoView;
   /**
    * The trackInfo strings are the content of dialog 2. onTrackInfoLoaded, onAssetInfoLoaded and
    * AssetLoadFailed fill them before calling showDialog(2), and they are saved and restored with
    * the instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the track info text; reset to 0 for each new item and restored by a
    * posted scrollTo after the dialog is laid out.
    */
   int trackInfoScrollY;

   /**
    * Item to play when the AudioService is bound.
    */
   private int autoPlayTrack = -1;

   /**
    * If true, start playback of the first track once the playlist and the service are ready.
    */
   private boolean autoPlayPending;

   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
    * and onUserLeaveHint leave playback running.
    */
   private boolean retainedInstance;

   /**
    * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index, kept while the
    * settings screen or the permission dialog is open; -1 in either means nothing is pending.
    */
   private int pendingPermissionCode = -1;
   private int pendingPermissionTrack = -1;


   /**
    * Created with no looper argument, so it posts to the thread that builds the activity; the
    * track-info callbacks post through it so removeDialog and showDialog run there.
    */
   private final Handler handler = new Handler();

   /**
    * Reconciles playlists when the soundboard service connects: the service's non-empty copy is
    * adopted when it is the same playlist, and an empty or missing service playlist is replaced by
    * the local one.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         final ServiceBinder binder = (ServiceBinder) iBinder;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         // Nothing happens until both a local playlist and the service exist; a playlist arriving
         // later is reconciled in PlaylistManagerReceiver through syncPlaylistWithService.
         if ((_playlist != null) && (audioService != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            // A non-empty service playlist that is a different playlist is left alone, so another
            // screen's playback is not replaced just by binding.
            if ((serviceList != null) && (serviceList.size() != 0)) {

               // The service already holds this playlist, so use its instance.
               if (_playlist.isSamePlaylist(serviceList)) {
                  // Taking the service's instance keeps the current index and playback position
                  // that the service is already using.
                  _playlist = serviceList;
                  // Each assignment of playerType in this activity uses 1, matching the
                  // PLAYER_TYPE extra sent with the bind intent in onStart.
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else {
               audioService.setPlaylist(_playlist);
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
            }

            // Auto play an item, as requested by extras in the activity intent.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
         serviceBound = false;
      }
   };

   /**
    * Handles state changes, especially completion.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         // The early return keeps another playlist's state and position changes from redrawing
         // this list or moving its seek bar.
         if (!isPlaylistPlaying()) {
            return;
         }

         // Any state change redraws every row so the play and pause markers follow the service.
         if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
            final int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
            // The views are found lazily because onStop drops seekBar, and the receiver can fire
            // before any other code has looked them up.
            if (seekBar == null) {
               seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
               // The position defaults to 0 when the extra is missing and drives both the bar and
               // the formatted time text.
               final int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);

               if (currentTimeView == null) {
                  currentTimeView = (TextView) findViewById(R.id.time_current);
               }
               if (currentTimeView != null) {
                  currentTimeView.setText(TimeFormatter.format(position));
               }
            }
         }
         else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
            // Routed through setStatusText so the message replaces the title and is kept in
            // statusText for the saved state.
            final String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
            if (message != null) {
               setStatusText(message);
            }
         }
      }
   }

   /**
    * Each run flips currentTimeView between visible and invisible; titleBlinkOn starts false, so
    * the first run hides the time and the second shows it again.
    */
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });

   /**
    * Polls the service for its position and reposts itself on the seek bar every 1000 ms; it stops
    * on its own once playback stops or either the service or the seek bar is gone.
    */
   private Runnable progressTask = new Runnable() {
      public void run() {
         if ((audioService != null) && (seekBar != null)) {
            final int currentPosition = audioService.getCurrentPosition();
            // -1 is the service's answer when it has no position; the bar receives -1 and the time
            // text is reset to "0:00".
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);

               if (currentTimeView == null) {
                  currentTimeView = (TextView) findViewById(R.id.time_current);
               }

               if (currentTimeView != null) {
                  currentTimeView.setText(TimeFormatter.format(currentPosition));
               }
            }
            else {
               seekBar.setProgress(currentPosition);

               if (currentTimeView == null) {
                  currentTimeView = (TextView) findViewById(R.id.time_current);
               }

               if (currentTimeView != null) {
                  currentTimeView.setText("0:00");
               }
            }

            // Rescheduling only while playing, so a paused or stopped service ends the polling
            // loop after one final update.
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressTask, 1000);
            }
         }
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Handles status changes from PlaylistManager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if ("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before _playlist is replaced, comparing the old local playlist with the
            // service's; a service with no playlist counts as the same, and an unbound service
            // never does.
            final boolean sameAsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(_playlist));
            // The user's current repeat and shuffle settings are read before the swap, so they
            // override whatever modes the loaded playlist carried.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The manager hands the playlist over through a static getter rather than through the
            // broadcast's extras; a null result leaves the current playlist untouched.
            Playlist playlist = Audio135376_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               _playlist = playlist;
               _playlist.repeatMode = repeatMode;
               _playlist.shuffleMode = shuffleMode;
               // Carries the service's current track and position into the new instance and hands
               // it to the service before the adapter redraws.
               syncPlaylistWithService(_playlist);
               refreshAdapter();
               // Written back at once, so the saved copy carries the modes just applied.
               savePlaylist();

               // Handing the new instance to the service again keeps the service and the list on
               // one object, so index changes show up in both.
               if (sameAsPlaying) {
                  audioService.setPlaylist(_playlist);
                  audioService.playerType = 1;
               }
            }
         }
         else if ("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No playlist was saved, so expand one and save it.

            expandPlaylist();
         }
         else if ("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same takeover as for a loaded playlist, without a save here because expandPlaylist
            // asked the manager to save after expanding.
            final boolean sameAsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(_playlist));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist playlist = Audio135376_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               _playlist = playlist;
               _playlist.repeatMode = repeatMode;
               _playlist.shuffleMode = shuffleMode;
               syncPlaylistWithService(_playlist);
               refreshAdapter();

               if (sameAsPlaying) {

                  // If the playlist was the same as the one playing, hand the new one to the audio service.
                  audioService.setPlaylist(_playlist);
                  audioService.playerType = 1;
               }
            }

            // Ends the refresh progress whether or not a playlist could be read.
            expandRefreshItem();
         }
         else if ("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status travels as an enum name; Enum.valueOf throws IllegalArgumentException for
            // a name that PlaylistStatus does not define.
            final String statusText = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
               // Only an expansion error stops the refresh progress; other statuses leave the
               // toolbar as it is.
               case ERROR_EXPANDING:
                  expandRefreshItem();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * On connect the cache service is pointed at "audio_cache.dat" first, then mergeAndDelete is
    * called with "Audio135376_cache.dat".
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder iBinder) {
         final ServiceBinder binder = (ServiceBinder) iBinder;
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheBound = true;
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio135376_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the flag and pendingLoader are reset; cacheService keeps its reference.
         cacheBound = false;
         pendingLoader = null;
      }
   };

   /**
    * The cache service.
    */
   private AudioCacheService cacheService;
   /**
    * cacheService and cacheBound are set only by cacheConnection; while cacheService is null, the
    * download, delete and cancel actions of the context menu fall back to intents sent to
    * AudioCacheService or do nothing.
    */
   private boolean cacheBound;

   /**
    * Broadcast receiver for handling status changes from AudioService.
    */
   private AudioServiceReceiver audioReceiver;

   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Broadcast receiver for handling status changes from Audio135376_PlaylistManager.
    */
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Obtained in onCreate; all three receivers are registered on it, so only broadcasts sent
    * in-process through LocalBroadcastManager reach them.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * True while bound to the audio service.
    */
   private boolean serviceBound = false;

   /**
    * True once a bind to the audio service has been requested.
    */
   private boolean bindRequested = false;

   /**
    * Updated by onToolbarSwatchReady only when a real swatch arrives.
    */
   private int toolbarColor;
   /**
    * App ID.
    */
   int prefixId = -1;

   /**
    * Display rotation when the activity was created.
    */
   private int displayRotation = -1;

   /**
    * False here, so onCreateOptionsMenu removes the share item.
    */
   private boolean shareMenuVisible = false;

   /**
    * Used to set or change the repeat mode.
    *
    * @param repeatMode The repeat mode to set.
    * @param toastText  The message for a toast to display; if empty or null, no toast is displayed.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
      // The mode goes to the service, the local playlist and the shared preferences, so playback,
      // the list and the next getRepeatMode call all agree.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (_playlist != null) {
         _playlist.repeatMode = repeatMode;
      }

      // Save in prefs.

      final SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
         if (prefsEditor != null) {
            // Stored by enum name; getRepeatMode reads it back with valueOf, so renaming a
            // RepeatMode constant would break old preferences.
            prefsEditor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes synchronously, so the mode is on disk before onPrepareOptionsMenu next
            // reads it.
            prefsEditor.commit();
         }
      }

      // Menu callers pass null and change the mode silently; only the repeat indicator button
      // passes text and gets a toast.
      if ((toastText != null) && (toastText.length() > 0)) {
         if ((toastText != null) && (toastText.length() > 0)) {
            // One Toast is created lazily and reused, so rapid taps on the repeat indicator update
            // a single toast instead of stacking new ones.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   }

   /**
    * Asks the user to allow writing system settings, needed to change device ringtone, notification sound, and alarm.
    */
   private void requestSettingsPermission(final int requestCode, final int track) {
      // Stored before the dialog opens so that onActivityResult, on return from the settings
      // screen, knows which action and track to resume.
      pendingPermissionCode = requestCode;
      pendingPermissionTrack = track;

      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  // Ask the user to grant permissions to write settings.
                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the write-settings screen on this app's own entry.
                  intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                  // 50 is the request code onActivityResult checks for this screen.
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default: {
                  // The negative button and any other button value drop the pending request, since
                  // the same listener serves both buttons.
                  pendingPermissionCode = -1;
                  pendingPermissionTrack = -1;
               }
            }
         }
      };

      final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
         }
      };

      // Back or a tap outside the dialog goes to cancelListener, which also clears the pending
      // request.
      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Ensures that the app can store files.
    */
   private void ensureWritePermission(final int requestCode, final int track) {
      // Recorded first so that both the rationale dialog and onRequestPermissionsResult can use
      // the code and track after the system dialog returns.
      pendingPermissionCode = requestCode;
      pendingPermissionTrack = track;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // Permission has not yet been granted.

         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Display a dialog with rationale.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        // Passes the stored pendingPermissionCode, which equals requestCode
                        // because it was assigned just above.
                        ActivityCompat.requestPermissions(Audio135376.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default: {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                     }
                  }
               }
            };

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionCode = -1;
                  pendingPermissionTrack = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         }
         else {
            // No explanation needed, can request the permission directly
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
         }
      }
      else {
         // Permission has already been granted.
         switch (requestCode) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used by
            // onRequestPermissionsResult and by the context menu groups.
            case 1: {
               setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsRingtone(track, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         // Cleared only on the already-granted path; the request paths leave the values for
         // onRequestPermissionsResult to use and clear.
         pendingPermissionCode = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Determines whether the system settings can be written to change device ringtone, notification sound, and alarm.
    */
   private boolean canWriteSettings() {
      // Below API 23 writing system settings needs no runtime grant, so the method reports true
      // there.
      boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      }

      return (canWrite);
   }

   /**
    * Sets a track to a ringtone, notification sound or alarm.
    *
    * @param track    The track to use.
    * @param destType The type of sound to set: one of {@link RingtoneManager#TYPE_RINGTONE},
    *                 {@link RingtoneManager#TYPE_NOTIFICATION}, {@link RingtoneManager#TYPE_ALARM}.
    */
   private void setAsRingtone(final int track, final int destType) {
      final String externalStorageState = Environment.getExternalStorageState();
      // Setting any of the three sounds needs mounted external storage; otherwise a toast names
      // the sound type that could not be set.
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         if (_playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null, which leads to the could-not-get-item toast
            // rather than an exception.
            if (_playlist.isValidIndex(track)) {
               item = _playlist.getItem(track);
            }
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // Live streams cannot be used as ringtones.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(destType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && (destType == RingtoneManager.TYPE_RINGTONE)) {
                  // A device with no telephony (e.g. a tablet) has no ringtone.
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  // The item, the playlist's asset folder and the sound type go to
                  // SetRingtoneService as extras; this activity does not wait for the work itself.
                  final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                  setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                  setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", destType);
                  startService(setRingtoneIntent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(destType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Gets the name of the type of ringtone (ringtone, notification sound, alarm) to display.
    *
    * @param type The type: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
    * @return The type name.
    */
   private String getRingtoneTypeName(int type) {
      // Any value other than the three RingtoneManager types throws IllegalArgumentException; the
      // callers only pass types mapped from codes 1 to 3.
      switch (type) {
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
    * Determine whether the device supports phone calls.
    *
    * @return true if the device supports phone calls.
    */
   private boolean hasTelephony() {
      final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
      // false.
      return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio135376_activity_title);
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
   protected void onToolbarSwatchReady(int swatch, int backupSwatch) {
      // -1 means no swatch was found, so the previous toolbar colour is kept.
      if (swatch != -1) {
         toolbarColor = swatch;
      }
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The possible parent activities are listed in the activity_000_classes array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   public void onDelayedAdLoad() {
      // The parent's delayed ad work runs first, then the banner is loaded into contentAdLayout.
      super.onDelayedAdLoad();

      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // super.onCreate runs before the view lookups, which need the views of audio_main in place.
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio135376_activity_title);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // A fixed size lets the RecyclerView skip relayout of itself when rows change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Get App ID.
      if (prefixId == -1) {
         // The app index is looked up only while prefixId still holds its initial -1.
         prefixId = AppNames.getDefaultIndex(this);
      }

      // True if the track info dialog was showing or being prepared.
      boolean gettingTrackInfo;
      // On recreation the track-info state is restored; gettingTrackInfo becomes true when the
      // dialog was showing or an item was still waiting for its info.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         gettingTrackInfo = showingTrackInfo;
         // Key "LastBad7Html" must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            gettingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Reapplies the restored status text to the title view at once.
         if (statusText != null) {
            setStatusText(statusText);
         }

         progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         gettingTrackInfo = false;
      }

      // Handle intent parameters.
      final Intent intent = getIntent();
      if (intent != null) {
         // -1 when the extra is absent, meaning no auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      // Set to false on every create, so only an explicit track index from the intent causes
      // auto-play.
      autoPlayPending = false;

      // Unless the playlist manager is already loading, either load the saved playlist or build
      // the playlist from the array resources.

      if (!Audio135376_PlaylistManager.isLoading(this)) {
         // When the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is received,
         // the broadcast receiver will invoke expandPlaylist if necessary.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio135376_track_types, R.array.Audio135376_track_files);

         // An expandable playlist is loaded from the saved file first; PLAYLIST_NOT_LOADED later
         // triggers expandPlaylist when nothing usable was saved.
         if (playlistExpandable) {
            needRefresh = true;
            // 1000 × 60 × 60 × 24 gives 86,400,000 ms, a one-day limit on the saved file's age;
            // when the track info dialog was showing or being prepared, 0 is passed instead.
            loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? (1000L * 60 * 60 * 24) : 0L);
         }
         else {
            // Build the playlist directly from the array resources.

            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            // The same id that expandPlaylist gives its builder.
            builder.id = "Audio135376/playlist_589630_617121_135376";
            final Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio135376_track_files, R.array.Audio135376_track_titles,
                R.array.Audio135376_track_descriptions, R.array.Audio135376_track_types);
            expander.source = Playlist.PlaylistSource.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            // Built synchronously from the four array resources, so the list can be shown at once
            // without any manager broadcast.
            _playlist = expander.build();

            refreshAdapter();
         }
      }
      else {
         // While the manager is already loading, a fresh start recomputes the flags, whereas a
         // recreation keeps the restored ones.
         if (savedInstanceState == null) {
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio135376_track_types, R.array.Audio135376_track_files);
         }

         // An expansion already running shows progress on the refresh item, deferred through
         // progressShown until the menu exists.
         if (Audio135376_PlaylistManager.isExpanding(this)) {
            collapseRefreshItem();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // Remembered so onPause can tell a rotation from a real departure.
         displayRotation = display.getRotation();
      }
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      // The item still waiting for its info is saved so dialog 3 can start a new fetch after
      // recreation.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while dialog 2 is showing and its view exists; otherwise no
      // offset is saved and restoring yields 0.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressShown);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // Re-read on every start so a preference change made elsewhere takes effect.
      podcastMode = PodcastPreferences.getPlayerType(this);

      // Both flags guard against a second bind: serviceBound after connection, bindRequested while
      // the connection is still pending.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         // Bind to the soundboard service.

         Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
         // Player type 1, the same value this activity writes into playerType.
         serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

         // BIND_AUTO_CREATE creates the service when it is not running; the reply arrives in
         // audioConnection.
         bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Create receiver to handle changes from AudioService.
      if (audioReceiver == null) {
         // Filter for the audio service broadcasts that AudioServiceReceiver handles; the null
         // checks on the receiver fields keep a second start from registering a duplicate.
         final IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
         filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
         filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
         filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      // Create receiver to handle changes from SetRingtoneService.
      if (ringtoneReceiver == null) {
         // Filter for the results of SetRingtoneService.
         final IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Create receiver to handle changes from Audio135376_PlaylistManager.
      if (playlistReceiver == null) {
         // Filter for every status the playlist manager reports for this soundboard.
         final IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only an expandable playlist depends on the manager, so only then is its status re-checked
      // on return.
      if (playlistExpandable) {
         AdManager.refresh();

         // The status is read back from the manager, so work it finished while the activity was
         // stopped is picked up here.
         final PlaylistStatus status = Audio135376_PlaylistManager.readStatus(this);

         // EXPANDED leads to a fresh expansion; SAVED loads the saved file with the same one-day
         // age limit used in onCreate.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            // The playlist has been saved; load it.
            loadPlaylist(1000L * 60 * 60 * 24);
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // 50 is the request code used by requestSettingsPermission for the write-settings screen.
         case 50:
            // If writing settings is now allowed, the stored action continues with the storage
            // permission step; if not, the pending request is dropped.
            if (canWriteSettings()) {
               if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1)) {
                  ensureWritePermission(pendingPermissionCode, pendingPermissionTrack);
               }
            }
            else {
               pendingPermissionCode = -1;
               pendingPermissionTrack = -1;
            }
            break;
         default:
            break;
      }

      // The parent always sees the result too, including request codes this switch ignores.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // An empty grantResults array, which is what an interrupted request delivers, counts
            // as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            // Codes other than 1 to 3 belong to the parent class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // Cleared on every path, so the track index must be read before this point, which the cases
      // above do.
      pendingPermissionCode = -1;
      pendingPermissionTrack = -1;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Playback is stopped when the activity is left, unless the display rotated since creation.
      if ((audioService != null) && audioService.isPlaying()) {
         // Stop playback unless the display is rotating.
         final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         if (display != null) {
            final int rotation = display.getRotation();
            // Equal rotation means no rotation: created at 0 and now 1, the stop is skipped and
            // playback continues into the new instance.
            if (displayRotation == rotation) {
               // Stopping goes through an intent to the service's stop action rather than a direct
               // call.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
      }

      // Saves the scroll position so refreshAdapter can restore it later.
      saveListIndex();
      // Cleared so that a later onDestroy which is not part of a configuration change stops
      // playback.
      retainedInstance = false;
   }

   @Override
   protected void onStop() {
      super.onStop();

      // If we have a playlist, save it to disk.
      if (playlistExpandable && !Audio135376_PlaylistManager.isSaving(this)) {
         // Skipped while the manager is already saving, so two saves do not overlap.
         savePlaylist();
      }

      if (syncTask != null) {
         // The cache sync task touches activity fields, so it is cancelled once the activity
         // stops.
         syncTask.cancel(true);
         syncTask = null;
      }

      // Unbind from the service.
      if (serviceBound) {
         // bindRequested is reset as well, so the next onStart binds again.
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Unregister the AudioService receiver.
      if (audioReceiver != null) {
         // Each receiver field is nulled after unregistering so that onStart creates and registers
         // a new one.
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      // Unregister the SetRingtoneReceiver.
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Unregister the PlaylistManagerReceiver.
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The cached views are dropped; the receivers and setStatusText look them up again.
      titleView = null;
      seekBar = null;

      // Any progress on the refresh item is cleared so it does not remain spinning on return.
      expandRefreshItem();
   }

   @Override
   protected void onDestroy() {
      // Stop playback unless the activity is being recreated after a configuration change.
      if ((audioService != null) && !retainedInstance && audioService.isPlaying()) {
         final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
         startService(intent);
      }
      // A running track-info fetch is cancelled and its item dropped so nothing reports into a
      // destroyed activity.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint() {
      // Stop playback when the user leaves the activity.
      if ((audioService != null) && !retainedInstance && audioService.isPlaying()) {
         final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
         startService(intent);
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Prevent onDestroy from stopping playback.
      retainedInstance = true;

      // The flag is set before delegating, and the parent's return value is passed on unchanged.
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

      // The share item is shown as an action with its own icon only when shareMenuVisible;
      // otherwise it is removed from the menu.
      if (shareMenuVisible) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefresh; progress requested earlier through
      // progressShown is applied now that the item exists.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressShown) {
            collapseRefreshItem();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

      if (repeatModeMenu != null) {
         final SubMenu modeItems = repeatModeMenu.getSubMenu();
         if (modeItems != null) {
            // The checked repeat item mirrors the saved preference, and a mode other than
            // ONE_TRACK or ALL_TRACKS checks the "off" item.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            int menuItemId;
            switch (repeatMode) {
               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;
               case OFF:
               default:
                  menuItemId = R.id.repeat_mode_off;
                  break;
            }

            final MenuItem currentRepeatMenuItem = modeItems.findItem(menuItemId);
            if (currentRepeatMenuItem != null) {
               currentRepeatMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handle toolbar item selections.
    *
    * @param item The selected MenuItem.
    * @return true if the item was handled.
    */

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      // Starts as handled; cases that cannot act clear it, and anything unhandled is offered to
      // the parent class.
      boolean handled = true;

      final int itemId = item.getItemId();
      switch (itemId) {
         case R.id.repeat_mode_all: {
            // Each repeat choice needs a playlist; without one the item falls through to the
            // parent class.
            if (_playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (_playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (_playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;
         }
         // Shuffle choices are not handled here and go to the parent class.
         case R.id.shuffle_mode_on: {
            handled = false;
            break;
         }
         case R.id.shuffle_mode_off: {
            handled = false;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         }
         // Always answers with a no-current-track toast.
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.refresh: {
            // The list position is saved first, so refreshAdapter scrolls back to it when the
            // expanded playlist arrives.
            saveListIndex();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio135376");

            break;
         }
         case R.id.share: {
            // The share text is built from what the service is playing, else from the playlist's
            // current item, and falls back to the app name when still empty.
            String description = "";

            if ((audioService != null) && audioService.isActive()) {
               // Audio service is active.

               final String nowPlaying = audioService.getNowPlayingText();
               // The placeholder text for no track is not shared as if it were a title.
               if ((nowPlaying != null ) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                  description = getString(R.string.listening_to, nowPlaying);
               }

               final AudioItem item1 = audioService.getCurrentItem();
               // For a remote item the URI is appended after a space, so the shared text points at
               // the stream itself.
               if ((item1 != null) && item1.isRemote()) {
                  // Add the URL of the current item to the share string.
                  if (description.length() > 0) {
                     description += " ";
                  }
                  description += item1.uri;
               }
            }
            else if ((_playlist != null) && (_playlist.getCurrentIndex() != -1)) {
               AudioItem item1 = _playlist.getCurrentItem();
               // buildItemLabel already wraps the label in the listening_to string.
               description = buildItemLabel(item1);
            }

            if (description.length() == 0) {
               // Fall back to the app name.
               description = getString(R.string.listening_to, AppNames.getName(this, prefixId));
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            break;
         }
         default: {
            handled = false;
         }
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            handled = true;
         }
      }

      return (handled);
   }

   /**
    * Shows progress on the refresh toolbar item, or remembers to do so once the menu is ready.
    */
   private void collapseRefreshItem() {
      // Progress is shown by expanding the action view; when the menu item does not exist yet,
      // progressShown asks onCreateOptionsMenu to do it later.
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         progressShown = false;
      }
      else {
         progressShown = true;
      }
   }

   /**
    * Hides progress on the refresh toolbar item.
    */
   private void expandRefreshItem() {
      // Collapsing removes the progress view, and progressShown is cleared either way so a later
      // menu build does not show progress again.
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }

      progressShown = false;
   }

   /**
    * Gets the current repeat mode setting for the app.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      final SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         // A missing preference reads as OFF; a stored name that RepeatMode no longer defines
         // makes valueOf throw IllegalArgumentException.
         final String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
      }

      // Only reached when no preferences object was available; the local playlist, then the
      // service, then OFF supply the mode.
      if (repeatMode == null) {
         // Default setting.

         if (_playlist != null) {
            repeatMode = _playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Gets the current shuffle mode setting for the app.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

      if (shuffleMode == null) {
         // Default setting.

         if (_playlist != null) {
            shuffleMode = _playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Called when playback buttons are clicked.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      final int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // The local playlist is handed to the service before each play so the service plays
            // this list.
            audioService.setPlaylist(_playlist);
            audioService.playerType = 1;

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays the playlist's current index, or index 0 when there is no playlist.
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", _playlist != null ? _playlist.getCurrentIndex() : 0);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio135376");
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         // When the service holds this playlist it moves to the previous track itself; otherwise
         // only the local selection moves and the rows are redrawn.
         if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else {
            if (_playlist != null) {
               _playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.next) {
         if (isPlaylistPlaying()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else {
            if (_playlist != null) {
               // Marked as a manual advance, as opposed to one caused by the end of a track.
               _playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle) {
         final Playlist.ShuffleMode shuffle = getShuffleMode();
         final String message;

         if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
            message = getString(R.string.audio_shuffle_is_on);
         }
         else {
            message = getString(R.string.audio_shuffle_is_off);
         }
      }
      else if (id == R.id.indicator_repeat) {
         final Playlist.RepeatMode repeat = getRepeatMode();

         // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
         // new mode.
         switch (repeat) {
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
    * Refreshes the adapter following expansion of the array resources by the Audio135376_PlaylistManager.
    */
   private void refreshAdapter() {
      // Called from broadcast handlers as well as onCreate, so it tolerates a missing view.
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         // The first call creates the adapter with this activity as all three listeners; later
         // calls only swap the playlist in.
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, _playlist, R.layout.audio_list_row_audio135376));
      }
      else {
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(_playlist);
         }
      }

      // Seek to a saved list position.

      final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
         // The position saved by saveListIndex, with 0 when none was saved.
         final int savedListIndex = sharedPreferences.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(savedListIndex);
         }
      }

      if ((_playlist != null) && (audioService != null)) {
         if (autoPlayTrack >= 0) {
            final boolean sameAsPlaying = _playlist.isSamePlaylist(audioService.getPlaylist());

            // Play if the service is stopped, or paused on a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
         }
         else if (autoPlayPending) {
            final boolean sameAsPlaying = _playlist.isSamePlaylist(audioService.getPlaylist());

            // Play if the service is stopped, or paused on a different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   /**
    * Carries the current track and playback position of the service's playlist over to the given
    * playlist, then hands it to the audio service.
    */
   private void syncPlaylistWithService(final Playlist playlist) {
      // Nothing happens without both a service and a playlist; the method ends by handing the
      // playlist to the service.
      if ((audioService != null) && (playlist != null)) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist matches the local one nothing is carried over; when it
            // is a different playlist altogether the method returns without handing anything to
            // the service.
            if (!servicePlaylist.matches(_playlist)) {
               if (!servicePlaylist.isSamePlaylist(playlist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service's index is trusted only if the item there is the item the service is
               // playing; otherwise the playing item is searched for in the new playlist, first as
               // an item and then by URI.
               if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = playlist.indexOf(currentItem);
                     if (index == -1) {
                        index = playlist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               // Example: the service plays an item now found at index 5 of the new playlist, so 5
               // becomes the current index; an index of -1 leaves the current one unchanged.
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            // The playback position is copied whenever the service had a playlist, so the list
            // shows the same progress.
            playlist.playbackPosition = audioService.getPlaybackPosition();
         }

         audioService.setPlaylist(playlist);
         audioService.playerType = 1;
      }
   }

   /**
    * Plays a track with the specified index.
    *
    * @param track The index of the track to play.
    */
   private void playTrack(int track) {
      if (_playlist != null) {
         // The current index is set even when no item can be played, so the list highlights the
         // chosen row.
         _playlist.setCurrentIndex(track);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item is fetched from the adapter; if either it or the service is missing, nothing is
      // played.
      final AudioItem item = adapter != null ? adapter.getItem(track) : null;

      if ((item != null) && (audioService != null)) {
         audioService.setPlaylist(_playlist);
         audioService.playerType = 1;
         // Auto-play is turned off so the service plays only the requested track.
         audioService.setAutoPlay(false);

         final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", track);
         startService(intent);
         // Dropping the cached title view makes setStatusText look it up afresh.
         titleView = null;

         // When not yet bound, the play intent itself is used to bind, so the activity gets the
         // service reference for later calls.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Save current list position for the active playlist.
    */
   private void saveListIndex() {
      if (layoutManager != null) {
         // The first fully visible row is saved; -1, returned when no row is fully visible as in
         // an empty list, is stored as 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
         if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
               // Stored in this activity's own preferences under "listIndex", separate from the
               // soundboard preferences used for the repeat mode.
               editor.putInt("listIndex", listIndex);
               editor.commit();
            }
         }
      }
   }

   /**
    * Determines whether the local playlist is playing in the audio service.
    */
   private boolean isPlaylistPlaying() {
      // True when the service holds this playlist, whether it is playing, paused or stopped.
      return (audioService != null) && (_playlist != null) && _playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Expands the play list from the array resources in the application package.<br/>
    * The expansion is completed by the Audio135376_PlaylistManager service, which broadcasts
    * PLAYLIST_EXPANDED when done.
    */
   private void expandPlaylist() {
      // Uses the application context, so the request does not keep this activity alive.
      final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio135376_PlaylistManager.class);

      final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio135376/playlist_589630_617121_135376";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = getClass().getName();

      // The builder's playlist carries the id, source, modes and class name and is handed over
      // statically, while the array resource ids travel as extras.
      Audio135376_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135376_track_files);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135376_track_titles);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135376_track_descriptions);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135376_track_types);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135376_playlist.json");
      // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler does
      // not save.
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // Progress on the refresh item starts right after the request and ends when the EXPANDED or
      // error broadcast arrives.
      startService(intent);

      // Show progress on the refresh action.
      collapseRefreshItem();
   }

   /**
    * Loads the play list from files saved to disk.
    */
   private void loadPlaylist(long saveTimeLimitMillisecs) {
      // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.action.LOAD", null, this, Audio135376_PlaylistManager.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135376_playlist.json");
      // The age limit is passed through to the manager unchanged.
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", saveTimeLimitMillisecs);
      startService(intent);
   }

   /**
    * Starts saving the play list to a disk file.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.action.SAVE", null, this, Audio135376_PlaylistManager.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135376_playlist.json");
      // The playlist is published to the manager before the service starts, so the save works on
      // the current instance.
      Audio135376_PlaylistManager.setCurrentPlaylist(_playlist);
      startService(intent);
   }

   private static String getAnalyticsEventName() {
      // Evaluates to "soundboard_event".
      return "Soundboard".toLowerCase() + "_event";
   }

   @Override
   public void onItemClick(int id) {
      // Negative ids, such as -1 for no row, are ignored.
      if (id < 0) {
         return;
      }
      playTrack(id);

      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio135376");
   }

   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int id) {
      // Each entry uses the group id for the action (1 ringtone, 2 notification, 3 alarm, 4 share)
      // and the track index as item id; onContextItemSelected decodes both.
      if ((_playlist != null) && _playlist.isValidIndex(id)) {
         final AudioItem item = _playlist.getItem(id);
         if (item != null) {
            menu.setHeaderTitle(item.title);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony, because a device without it has no phone
         // ringtone.
         if (ringtoneEnabled && hasTelephony()) {
            // Add the 'Set as ringtone' menu item if the device supports phone calls and the feature is enabled.
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            // Add the 'Set as notification' menu item if enabled.
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            // Add the 'Set as alarm' menu item if enabled.
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            // Add the 'Share' menu item if enabled.
            menu.add(4, id, 0, R.string.audio_context_menu_share);
         }

      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      final int itemId = item.getItemId();
      // Item id -1 carries no track and is passed to the parent class.
      if (itemId != -1) {
         final int itemType = item.getGroupId();
         if (itemType == 1) {
            if (ringtoneEnabled) {
               // The 'Set as ringtone' context menu item was selected.
               if (canWriteSettings()) {
                  ensureWritePermission(1, itemId);
               }
               else {
                  requestSettingsPermission(1, itemId);
               }
            }
         }
         else if (itemType == 2) {
            if (notificationEnabled) {
               // The 'Set as notification' context menu item was selected.
               if (canWriteSettings()) {
                  ensureWritePermission(2, itemId);
               }
               else {
                  requestSettingsPermission(2, itemId);
               }
            }
         }
         else if (itemType == 3) {
            if (alarmEnabled) {
               // The 'Set as alarm' context menu item was selected.
               if (canWriteSettings()) {
                  ensureWritePermission(3, itemId);
               }
               else {
                  requestSettingsPermission(3, itemId);
               }
            }
         }
         else if (itemType == 4) {
            if (shareEnabled) {
               // The 'Share' context menu item was selected.
               Intent intent = null;
               if (_playlist != null) {
                  final AudioItem audioItem1 = _playlist.getItem(itemId);
                  if (audioItem1 != null) {
                     // An empty label falls back to the app name, as in the toolbar share action.
                     String description = buildItemLabel(audioItem1);

                     if (description.length() == 0) {
                        description = getString(R.string.listening_to, AppNames.getName(this, prefixId));
                     }

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, description);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
         }
         else if (itemType == 6) {
            // Show the track info.
            if (_playlist != null) {
               final AudioItem item1 = _playlist.getItem(itemId);
               if (item1 != null) {
                  item1.type.isLiveStream();
                  // The item is remembered before dialog 3 opens, because onPrepareDialog starts
                  // the fetch from pendingItem.
                  pendingItem = item1;

                  showDialog(3);
               }
            }
         }
         else if (itemType == 11) {
            // Download the track, then play it.
            if (_playlist != null) {
               final AudioItem audioItem1 = _playlist.getItem(itemId);
               // Only cacheable, non-live items can be downloaded.
               if ((audioItem1 != null) && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
                  // A fresh request code keeps this PendingIntent distinct from other play
                  // intents.
                  final int requestCode = RequestCodes.next();
                  final Playlist playlist = _playlist;
                  final String title = audioItem1.title;

                  final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                  if (playlist != null) {
                     playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135376_PlaylistManager.getActionPrefix());
                  if ((title != null) && !title.isEmpty()) {
                     playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                  }

                  final Intent loadIntent = Audio135376_PlaylistManager.createLoadIntent(this, "Audio135376_playlist.json");
                  // The play intent carries a PendingIntent that reloads the saved playlist,
                  // together with the playlist id and manager prefix, so the service can play the
                  // track after the download without this activity.
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  // Without an auto-play intent nothing is downloaded; the toast explains, and the
                  // event counts as handled.
                  if (autoplayIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  // A bound cache service is called directly; otherwise the download is requested
                  // by an intent to AudioCacheService.
                  if (cacheService != null) {
                     cacheService.download(audioItem1.uri, false, true, autoplayIntent);
                  }
                  else {
                     final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem1.uri);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
                     startService(intent);
                  }

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Soundboard", "Play", "Audio135376");
               }
            }
         }
         else if (itemType == 12) {
            // Download the track.
            if (_playlist != null) {
               final AudioItem audioItem1 = _playlist.getItem(itemId);
               if ((audioItem1 != null) && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.queueDownload(audioItem1.uri);
                  }
                  else {
                     final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem1.uri);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
         }
         else if (itemType == 13) {
            // Cancel the download.
            if ((_playlist != null) && (cacheService != null)) {
               final AudioItem audioItem1 = _playlist.getItem(itemId);
               if (audioItem1 != null) {
                  cacheService.cancelDownload(audioItem1.uri);
               }
            }
         }
         else if ((itemType == 14) || (itemType == 15)) {
            // The 'Play' context menu item was selected.
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio135376");
         }
         else if (itemType == 16) {
            // Pause the track.
            if ((audioService != null) && (_playlist != null) && _playlist.isSamePlaylist(audioService.getPlaylist()) && _playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (itemType == 17) {
            // Stop the track.
            if ((audioService != null) && (_playlist != null) && _playlist.isSamePlaylist(audioService.getPlaylist()) && _playlist.isCurrentIndex(itemId)) {
               audioService.playerType = 1;
               audioService.setAutoPlay(false);

               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (itemType == 18) {
            // Rewind the track to the start.
            if ((audioService != null) && (_playlist != null)) {
               boolean syncRequired = false;

               // Rewinding the playing row seeks the service to 0 and resets its cached progress;
               // any other row only has its cached progress reset, which needs the cache service.
               if (_playlist.isSamePlaylist(audioService.getPlaylist()) && _playlist.isCurrentIndex(itemId)) {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);

                  if (cacheService != null) {
                     cacheService.setItemProgress(_playlist.getUri(itemId), 0);
                  }

                  syncRequired = true;
               }
               else if (cacheService != null) {
                  cacheService.setItemProgress(_playlist.getUri(itemId), 0);
                  syncRequired = true;
               }

               // Rows are redrawn only when some progress was actually reset.
               if (syncRequired) {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         else if (itemType == 19) {
            // Delete the downloaded file.
            if (_playlist != null) {
               final AudioItem audioItem1 = _playlist.getItem(itemId);
               if (audioItem1 != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(audioItem1.uri);
                  }
                  else {
                     final Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem1.uri);
                     startService(intent);
                  }
               }
            }
         }
         else {
            // Unknown groups are left to the parent class.
            return super.onContextItemSelected(item);
         }

         // Each known group counts as handled, even when its action was skipped for lack of a
         // playlist or service.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   private String buildItemLabel(final AudioItem item) {
      String label = "";

      if (item != null) {
         // The label is "title (artist, album, year)" with empty parts skipped: title "Boom" with
         // only artist "A" gives "Boom (A)", and with no artist, album or year just "Boom".
         if ((item.title != null) && (item.title.length() > 0)) {
            String s = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final boolean hasYear = (year != null) && (year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
               s = s + " (";

               if (hasArtist) {
                  s = s + artist;
                  if (hasAlbum) {
                     s = s + ", " + album;
                  }
                  if (hasYear) {
                     s = s + ", " + year;
                  }
               }
               else if (hasAlbum) {
                  s = s + album;
                  if (hasYear) {
                     s = s + ", " + year;
                  }
               }
               else {
                  if (hasYear) {
                     s = s + year;
                  }
               }

               s = s + ")";
            }

            // For a remote item the URI follows after a space, e.g. "Boom (A) " plus the URI.
            if (item.isRemote()) {
               if (s.length() > 0) {
                  s += " ";
               }

               s += item.uri;
            }

            label = s;
         }
         else if ((item.uri != null) && (item.uri.length() > 0)) {
            label = item.uri;
         }
      }

      // Every result is wrapped in the listening_to string.
      return getString(R.string.listening_to, label);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
            // dialog is shown.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                      // after rotation.
                      showingTrackInfo = false;
                   }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                   }
                }).create();
         }
         case 3: {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes dialog 3, so
            // the next showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return dialog;
         }
      }

      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: {
            // Fields are filled only while showingTrackInfo, with an empty title replaced by the
            // track_has_no_title text.
            if (showingTrackInfo) {
               if (trackInfoView != null) {
                  {
                     final TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                     if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                     }
                  }

                  {
                     final View headingView = trackInfoView.findViewById(R.id.artist_heading);
                     final View lineView = trackInfoView.findViewById(R.id.artist_line);
                     final TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                     // Each optional section shows its heading, divider and text only when its
                     // value is non-empty and is removed with GONE otherwise; the same pattern
                     // repeats for album, year, stream info and description.
                     if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                           headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                           textView.setText(trackInfoArtist);
                           textView.setVisibility(View.VISIBLE);
                        }
                     }
                     else {
                        if (headingView != null) {
                           headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                           textView.setVisibility(View.GONE);
                        }
                     }
                  }

                  {
                     final View headingView = trackInfoView.findViewById(R.id.album_heading);
                     final View lineView = trackInfoView.findViewById(R.id.album_line);
                     final TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                     if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                           headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                           textView.setText(trackInfoAlbum);
                           textView.setVisibility(View.VISIBLE);
                        }
                     }
                     else {
                        if (headingView != null) {
                           headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                           textView.setVisibility(View.GONE);
                        }
                     }
                  }

                  {
                     final View headingView = trackInfoView.findViewById(R.id.year_heading);
                     final View lineView = trackInfoView.findViewById(R.id.year_line);
                     final TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                     if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                           headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                           textView.setText(trackInfoYear);
                           textView.setVisibility(View.VISIBLE);
                        }
                     }
                     else {
                        if (headingView != null) {
                           headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                           textView.setVisibility(View.GONE);
                        }
                     }
                  }

                  {
                     final View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                     final View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                     final TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                     if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                           headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                           textView.setText(trackInfoShoutcast);
                           textView.setVisibility(View.VISIBLE);
                        }
                     }
                     else {
                        if (headingView != null) {
                           headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                           textView.setVisibility(View.GONE);
                        }
                     }
                  }

                  {
                     final View headingView = trackInfoView.findViewById(R.id.description_heading);
                     final View lineView = trackInfoView.findViewById(R.id.description_line);
                     final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                     if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                           headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                           textView.setText(trackInfoDescription);
                           textView.setVisibility(View.VISIBLE);

                           // The saved scroll offset is applied in a posted runnable so it runs
                           // after the dialog has laid out its text.
                           final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                           if (scrollView != null) {
                              scrollView.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                 }
                              });
                           }
                        }
                     }
                     else {
                        if (headingView != null) {
                           headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                           lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                           textView.setVisibility(View.GONE);
                        }
                     }
                  }
               }
            }
            break;
         }
         case 3: {
            final AudioItem item = pendingItem;
            if (item != null) {
               // Live streams query their server with StreamInfoTask2, except the stream that
               // failed last, which goes straight to the basic info.
               if (item.type.isLiveStream()) {
                  // Query the stream server for its current info, unless it failed before.
                  if (isNewHtml(item.uri)) {
                     pendingItem = item;
                     final StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoListener(this, item));
                     pendingTask = task;
                     task.execute(new String[]{item.uri});
                  }
                  else {
                     onTrackInfoLoaded(item, TrackInfo2.empty());
                  }
               }
               else {
                  pendingItem = item;
                  final AssetInfoListener listener = new AssetInfoListener(this, item);

                  // Packaged assets are read from an AssetFileDescriptor; other items are read
                  // from their URI by StreamInfoTask.
                  if (item.isAsset()) {
                     // Read the info from the packaged asset.
                     final AssetInfoTask task = new AssetInfoTask(listener);
                     pendingTask = task;
                     try {
                        String filePath = item.uri;
                        String assetDir = (_playlist != null) ? _playlist.folder : null;
                        // An asset lives under the playlist's folder when one is set: folder
                        // "sounds" and uri "boom.mp3" give "sounds/boom.mp3".
                        if ((assetDir != null) && !"".equals(assetDir)) {
                           filePath = assetDir + "/" + filePath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new AssetLoadFailed(this, item));
                        }
                     }
                  }
                  else {
                     final StreamInfoTask task = new StreamInfoTask(listener);
                     pendingTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               // With no pending item, for example after a restore without one, the progress
               // dialog is simply removed.
               if (handler != null) {
                  handler.post(new NoPendingItem(this));
               }
            }

            break;
         }
      }
   }

   //////////////////////////
   // Get track info
   //////////////////////////

   volatile String lastBadHtml;
   /**
    * The item and task of the running info fetch; both are cleared when a result arrives, on
    * cancel, and in onDestroy.
    */
   AudioItem pendingItem;
   TrackInfoTask pendingTask;

   private boolean isNewHtml(final String url) {
      // False for a null URL or for the URL that failed last; only one failed URL is remembered.
      return ((url != null) && !url.equals(lastBadHtml));
   }

   void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
      // Cleared right away, before the posted UI work, so a cancel arriving meanwhile finds no
      // task.
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(3);

               final String lineSeparator = System.getProperty("line.separator");

               // TrackInfo2.empty() is compared by identity, so only that exact object counts as
               // no info.
               if ((info != null) && (info != TrackInfo2.empty())) {
                  // With a song title the dialog title reads item title, a blank line, then the
                  // song.
                  trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;

                  // A non-zero status reads as online; the stream block then lists listeners,
                  // peak, maximum and bitrate, one per line.
                  String shoutcastString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                  shoutcastString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                  shoutcastString += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                  shoutcastString += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                  shoutcastString += getString(R.string.metadata_bitrate, info.bitrate);

                  trackInfoShoutcast = shoutcastString;
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Streams have no artist, album or year, so those sections are hidden by
               // onPrepareDialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   private class StreamInfoListener implements StreamInfoTask2.DownloadListener {
      AudioItem item;
      Audio135376 activity;

      public StreamInfoListener(Audio135376 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onTrackInfo(TrackInfo2 info) {
         activity.onTrackInfoLoaded(item, info);
      }

      @Override
      public void onError(String url, int errorCode) {
         // Remember the failing stream so it is not queried again, and show the basic info.
         activity.lastBadHtml = item.uri;
         activity.onTrackInfoLoaded(item, TrackInfo2.empty());
      }
   }

   private class AssetInfoListener implements TrackInfoListener {
      AudioItem item;
      Audio135376 activity;

      public AssetInfoListener(Audio135376 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public void onTrackInfo(TrackInfo info) {
         // Hands the parsed metadata to onAssetInfoLoaded together with the item it was requested
         // for.
         activity.onAssetInfoLoaded(item, info);
      }
   }

   /**
    * Shows the basic info of an item whose metadata could not be read.
    */
   private class AssetLoadFailed implements Runnable {
      AudioItem localItem;
      Audio135376 activity;

      public AssetLoadFailed(Audio135376 activity, AudioItem item) {
         this.activity = activity;
         this.localItem = item;
      }

      public void run() {
         // Same dialog as a successful fetch, filled only from the item itself.
         activity.removeDialog(3);
         activity.trackInfoTitle = localItem != null ? localItem.title : "";
         activity.trackInfoShoutcast = "";
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
         activity.trackInfoDescription = localItem != null ? localItem.description : "";
         activity.trackInfoScrollY = 0;
         activity.showingTrackInfo = true;
         activity.showDialog(2);
      }
   }

   private class NoPendingItem implements Runnable {
      Audio135376 activity;

      public NoPendingItem(Audio135376 activity) {
         this.activity = activity;
      }

      public void run() {
         // Only closes the progress dialog; nothing is shown in its place.
         activity.removeDialog(3);
      }
   }

   private void onAssetInfoLoaded(final AudioItem item, final TrackInfo info) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(3);

               if (info != null) {
                  // A non-empty title from the metadata wins over the playlist title, and artist,
                  // album and year come from the metadata as they are.
                  trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
                  trackInfoArtist = info.artist;
                  trackInfoAlbum = info.album;
                  trackInfoYear = info.year;
                  trackInfoDescription = item.description;
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
               }
               // Assets have no stream block, so that section is hidden.
               trackInfoShoutcast = "";
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
            }
         });
      }
   }

   private void setStatusText(String txt) {
      // The text is kept in statusText so it survives recreation even when the view is not found.
      statusText = txt;

      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(txt);
      }
   }

   /**
    * Reconciles each playlist item's cache record with the files on disk and the service's
    * playback state in the background, then redraws the list if anything changed.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * onPostExecute reads owner.recyclerView, so owner must be set before the task runs.
       */
      Audio135376 owner;

      protected final Object doInBackground(Object[] arg) {
         boolean updateNeeded = false;

         if (_playlist != null) {
            if (cacheService != null) {
               final boolean isWifi = NetworkState.isWifi();
               final boolean downloadQueued = NetworkState.isConnected();

               if (audioService != null) {
                  final boolean isPlaylistPlaying = _playlist.isSamePlaylist(audioService.getPlaylist());
                  // An empty item when another playlist is playing, so isSameAs is false for every
                  // row.
                  final AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                  final int len = _playlist.size();
                  for (int i = 0; (i < len) && !isCancelled(); ++i) {
                     final AudioItem item = _playlist.getItem(i);

                     if (item != null) {
                        final String uri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);

                        if (cacheService.hasItem(uri)) {
                           // Sync the Saved values.

                           final CacheItem cacheItem = cacheService.getCacheItem(uri);
                           if (cacheItem.saved) {
                              // Item is set as Saved.
                              final boolean fileExists = isWifi && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                              if (!fileExists) {
                                 // Set Saved = false.
                                 cacheService.setItemSaved(uri, false);
                                 updateNeeded = true;
                              }
                           }
                           else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              // Item is downloaded but not set as Saved.
                              final boolean fileExists = isWifi && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                              if (fileExists) {
                                 // Set as Saved.
                                 {
                                    cacheService.setItemSaved(uri, true);
                                 }
                              }
                              else {
                                 // No longer downloaded, so set as None.
                                 cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                              }
                              updateNeeded = true;
                           }

                           // Sync the other status values.

                           final CacheItem.CacheState status = cacheItem.state;
                           // Queued items are queued again only while connected, and only when
                           // they can be cached and are not live streams.
                           if (downloadQueued && (status == CacheItem.CacheState.QUEUED)) {
                              if (item.isCacheable() && !item.type.isLiveStream()) {
                                 cacheService.queueDownload(item.uri);
                              }
                           }
                           else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isPlaylistPlaying || !isCurrent)) {
                              cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                              updateNeeded = true;
                           }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isPlaylistPlaying && isCurrent) {
                           // Get the playback status.
                           if (audioService.isPlaying()) {
                              cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                              updateNeeded = true;
                           }
                           else if (audioService.isPaused()) {
                              cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                              updateNeeded = true;
                           }
                        }
                     }
                  }
               }
               else {
                  // Without the audio service, only sync the Saved values.

                  final int len = _playlist.size();
                  // Without the service only the Saved flags and download states are checked;
                  // playback states are left alone.
                  for (int i = 0; (i < len) && !isCancelled(); ++i) {
                     final AudioItem item = _playlist.getItem(i);

                     if (item != null) {
                        final String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                           // Sync the Saved values.

                           final CacheItem cacheItem = cacheService.getCacheItem(uri);
                           if (cacheItem.saved) {
                              // Item is set as Saved.
                              final boolean fileExists = isWifi && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                              if (!fileExists) {
                                 // Set Saved = false.
                                 cacheService.setItemSaved(uri, false);
                                 updateNeeded = true;
                              }
                           }
                           else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              // Item is downloaded but not set as Saved.
                              final boolean fileExists = isWifi && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                              if (fileExists) {
                                 // Set as Saved.
                                 {
                                    cacheService.setItemSaved(uri, true);
                                 }
                              }
                              else {
                                 // No longer downloaded, so set as None.
                                 cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                              }
                              updateNeeded = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         // The flag is boxed because AsyncTask passes its result to onPostExecute as an Object.
         return new Boolean(updateNeeded);
      }

      protected final void onPostExecute(Object updateNeeded) {
         // A cancelled task or one with no changes skips the redraw.
         if (!isCancelled() && ((Boolean) updateNeeded).booleanValue()) {
            if (owner.recyclerView != null) {
               final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      protected final void onCancelled() {
      }
   }

   /**
    * Flipped by blinkTask on each run.
    */
   private boolean titleBlinkOn = false;

   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // The same click listener serves both buttons and tells them apart by the button value;
      // cancelListener covers back and taps outside the dialog.
      new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create().show();
   }
}
