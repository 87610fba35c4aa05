/*
 * Shows a soundboard playlist in a RecyclerView and drives a bound audio service from it: taps,
 * toolbar buttons and context-menu choices become intents to the audio service, the cache service
 * or SetRingtoneService. The playlist is built directly from resource arrays or, when expandable,
 * through Audio137209_PlaylistManager, which loads a saved JSON file or expands the arrays and
 * answers by local broadcast to PlaylistManagerReceiver. The activity and the service share one
 * Playlist object: onServiceConnected and setPlaylistOnService keep both in step, and
 * AudioServiceReceiver reacts only while this playlist is on the service. Setting a track as
 * ringtone, notification or alarm first gets write-settings access, then the storage permission,
 * carrying the choice in pendingRequestCode and pendingItemIndex between steps. A track-info
 * lookup runs behind a progress dialog, and its result fields survive recreation through instance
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * Implements the adapter's click and context-menu callbacks, so PlaylistAdapter calls onItemClick
 * and onCreateItemContextMenu here with row positions that double as playlist indexes.
 */
public class Audio137209 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  //-- PRIVATE CONSTANTS
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
   * runs the info lookup and is then swapped for the DIALOG_TRACK_INFO dialog.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Codes 1 to 3 go to requestPermissions unchanged and are mapped back to a sound type in
   * onRequestPermissionsResult; 50 is used only with startActivityForResult for the write-settings
   * screen and comes back through onActivityResult.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_ALARM = 3;
  private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;


  //-- PRIVATE STATICS
  private static boolean autoStartEnabled = true;
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


  //-- PRIVATE MEMBERS
  int appId = -1;
  /**
   * Null until onServiceConnected casts the binder, and cleared again in onDestroy.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private View trackInfoView;

  // Save values for when recreating suspended track info dialog.
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Non-null while a lookup is running, so onSaveInstanceState saves it and onCreate forces a
   * fresh playlist load to restart the lookup after recreation.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Written by the stream-info error callback and read by isNewTrack; declared volatile so a write
   * from another thread is seen here.
   */
  volatile String lastBadHtml;

  /**
   * True when the playlist comes through PlaylistManager; it decides loading in onCreate, saving
   * in onStop and the status check in onRestart.
   */
  private boolean playlistExpandable;
  private boolean playFirstOnConnect;

  // Set while the activity is being recreated for a configuration change.
  private boolean configRetained;


  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Track whether we are bound to the audio service.
  private boolean serviceBound = false;

  private boolean serviceStarted = false;
  private int toolbarColor;


  /**
   * Feature switches for the set-as and share actions: a false switch keeps the entry out of the
   * context menu and makes onContextItemSelected ignore that group.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;


  private boolean showShareAction = false;


  /**
   * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu has
   * no refresh action.
   */
  private MenuItem refreshMenuItem;


  /**
   * Remembers an animation requested before the menu existed; onCreateOptionsMenu starts it once
   * the item is there, and the value is saved as StartProgressWhenActionReady.
   */
  private boolean refreshProgressActive;

  /**
   * Keeps the refresh item in the options menu; set true only for expandable playlists.
   */
  private boolean needRefreshAction;

  boolean showingTrackInfo;

  // The playlist shown in the list. It is shared with the audio service.
  private Playlist playlist;

  private PlaylistLoader playlistLoader;

  private boolean cacheBound;


  /**
   * Views looked up lazily on first use and dropped in onStop, so each is found again against the
   * current layout.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private String statusText;
  /**
   * Carry one set-as request across the write-settings screen and the permission dialog; -1 in
   * both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  private int unsetPosition = -536870913;
  private int unsetDuration = -536870913;

  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * main thread; task callbacks use it for dialog work.
   */
  private final Handler mainHandler = new Handler();

  // Display rotation at creation time.
  private int displayRotation = -1;

  // Start with selection when starting from a notification.
  private int autoPlayTrackIndex = -1;

  // Connection to AudioService
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

      // The binder is the app's ServiceBinder holding a reference to the service; the null check
      // below covers an empty reference.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Send the playlist to the service if it doesn't have it, or switch to
      // it if it's the same one. Otherwise leave the service's playlist alone.
      if (playlist != null && audioService != null) {

        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist takes ours. When the service holds the same
        // playlist by isSamePlaylist, the activity adopts the service's object and points the
        // adapter at it, so later index changes by either side touch one shared instance.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Play a track from the selected playlist.
        if (autoPlayTrackIndex >= 0) {
          // A notification index wins over playFirstOnConnect, and both are consumed once here so
          // a later reconnect does not start playback again.
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstOnConnect = false;
        }
        else if (playFirstOnConnect) {
          playTrackAt(0);
          playFirstOnConnect = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Selects the shared cache file by name, then passes the activity-specific cache file name
      // to mergeAndDelete.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio137209_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  // Blinks the current time view.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips statusTextVisible, alternating the time view between visible and
      // invisible; the flag is declared further down but is read only when the timer fires, after
      // all fields are initialised.
      if (currentTimeView != null) {
        if (statusTextVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        statusTextVisible = !statusTextVisible;
      }
    }
  });

  private boolean statusTextVisible = false;

  // Periodic timer to update the time display and seek position.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reads the service position and reposts itself every 1000 ms only while the service reports
      // playing, so the loop ends by itself once playback stops or pauses.
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int seekPosition = audioService.getCurrentPosition();
        // A position of -1 still goes to the seek bar, but the time view shows 0:00 instead of a
        // formatted value.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(seekPosition));
          }
        }
        else {
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  //-- PRIVATE UI METHODS

  private String formatNowPlaying(AudioItem now) {

    // Builds the text placed in R.string.listening_to: the title, then album, artist and year in
    // that order inside parentheses, leaving out empty ones. For title T, no album, artist A and
    // year Y the text is T (A, Y); a shareable item adds a space and its uri. With no title the
    // uri alone is used, and a null item formats the empty string.
    String nowPlaying = "";
    if (now != null) {

      String trackTitle = now.title;

      if (trackTitle != null && trackTitle.length() > 0) {

        String trackAlbum = now.album;
        String trackArtist = now.artist;
        String trackYear = now.year;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;

        nowPlaying = trackTitle;
        if (hasAlbum || hasArtist || hasYear) {
          nowPlaying = nowPlaying + " (";
          if (hasAlbum) {
            nowPlaying = nowPlaying + trackAlbum;
            if (hasArtist) {
              nowPlaying = nowPlaying + ", " + trackArtist;
            }
            if (hasYear) {
              nowPlaying = nowPlaying + ", " + trackYear;
            }
          }
          else {
            if (hasArtist) {
              nowPlaying = nowPlaying + trackArtist;
              if (hasYear) {
                nowPlaying = nowPlaying + ", " + trackYear;
              }
            }
            else {
              if (hasYear) {
                nowPlaying = nowPlaying + trackYear;
              }
            }
          }

          nowPlaying = nowPlaying + ")";
        }

        if (now.isShareable()) {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " ";
          }
          nowPlaying = nowPlaying + now.uri;
        }
      }
      else {
        if (now.uri != null && now.uri.length() > 0) {
          nowPlaying = now.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Second step of set-as, reached once write-settings access is there: it needs
   * WRITE_EXTERNAL_STORAGE. The pending fields are stored first so the rationale dialog and
   * onRequestPermissionsResult can finish the request later. When already granted, setAsSound runs
   * at once and the pending pair is cleared; types 1, 2 and 3 pick ringtone, notification and
   * alarm, and any other type does nothing.
   */
  private void setAsWithPermission(int type, int trackIndex) {
    pendingRequestCode = type;
    pendingItemIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the request is made only after OK; Cancel, or dismissing the
      // dialog, drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio137209.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        // No rationale needed, so the system is asked directly with the type doubling as request
        // code; pendingItemIndex stays set for onRequestPermissionsResult to use.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        return;
      }

    } else {
      switch (type) {
        case REQUEST_PERMISSION_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_PERMISSION_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_PERMISSION_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Ask PlaylistManager to load the playlist file.
   * @param skipIfOlderMillisecs - how old saved file can be to be looked at. Set to 0 to always load.
   */
  private void loadPlaylist(long skipIfOlderMillisecs) {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.action.LOAD", null,
                               this, Audio137209_PlaylistManager.class);
    String filename = "Audio137209_playlist.json";
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", skipIfOlderMillisecs);
    // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
    // PlaylistManagerReceiver expand the playlist from resources instead.
    startService(intent);
  }

  /**
   * Clears the task fields at once, then on the main thread removes the progress dialog and fills
   * the fields that onPrepareDialog reads before showing the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

    trackInfoTask = null;
    trackInfoItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {

          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // TrackInfo2.empty() is compared by reference, so only that instance or null counts as
          // having no stream data; the dialog then shows just the item title and an empty stream
          // section.
          if (info == null || info == TrackInfo2.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          else {
            String line = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line and the
            // song title. The stream block lists status, current and unique listeners, peak,
            // maximum and bitrate on separate lines, and any non-zero status reads as online.
            boolean hasDescription = info.getSongTitle().length() > 0;
            trackTitle = hasDescription ? item.title + line + line + info.getSongTitle() : item.title;

            String format =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                line +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                line +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                line +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                line +
                getString(R.string.metadata_bitrate, info.bitrate)
                ;
            trackShoutcast = format;
          }
          trackArtist = "";
          trackAlbum = "";
          trackYear = "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewTrack(item.uri);
        }
      });
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
   * with back goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();

  }

  /**
   * False for null or for the URL whose last lookup failed, so onPrepareDialog skips a repeat
   * lookup of that stream and shows playlist data only.
   */
  private boolean isNewTrack(String uriString) {
    return uriString != null && !uriString.equals(lastBadHtml);
  }

  /**
   * trackIndex is a playlist index. Checks run in this order: external storage mounted, playlist
   * present, valid index, not a live stream, and, for ringtones only, a phone radio. Each failure
   * shows a toast and stops. type must be one of the three RingtoneManager types, or
   * getSoundTypeLabel throws.
   */
  private void setAsSound(int trackIndex, int type) {
    // check external directory for RingtoneManager
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      if (playlist != null) {

        AudioItem selectedItem = null;
        // An index outside the playlist leaves selectedItem null, which leads to the
        // could-not-get-item toast below.
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem != null) {

          if (selectedItem.type.isLiveStream()) {
            // Can't set live stream.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else {

            boolean okToContinue = true;

            // Can't set phone sounds if there's no radio.
            if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
              okToContinue = false;
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                             Toast.LENGTH_LONG).show();
            }

            if (okToContinue) {

              // Do it in a service.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getSoundTypeLabel(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  // Display the current status message.
  private void setStatusText(String text) {

    // Kept in statusText so onSaveInstanceState can restore it; the view lookup is cached and
    // redone after onStop or playTrackAt clear trackTitleView.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Ask the user to allow changing system settings.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {

    // First step of set-as when canWriteSettings is false: stores the pending request, then on OK
    // opens the system screen for this package. onActivityResult resumes with setAsWithPermission
    // once access is granted, or clears the pending pair when it is still refused.
    pendingRequestCode = type;
    pendingItemIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(
        message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:

                // The result comes back in onActivityResult.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Hands the given playlist to the service while keeping playback where it is. A service with no
   * playlist just takes this one. A service playlist that matches the activity's playlist only has
   * its playback position copied before the swap. Otherwise the current index is carried over by
   * item, unless the service is on another playlist, in which case nothing changes at all.
   */
  private void setPlaylistOnService(Playlist playlist) {

    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(this.playlist)) {

          // Leave the service alone if it is playing some other playlist.
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }

          // The service's stored index is trusted only when its item is the one the service is
          // playing; otherwise that item is searched for in the new list, first as an item and
          // then by uri. For example, an item playing at index 3 that sits at index 5 in the new
          // list makes 5 the current index.
          int serviceIndex = servicePlaylist.getCurrentIndex();

          if (serviceIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
          {
            // Look the service's current item up in the new playlist,
            // first by item, then by path.
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              serviceIndex = playlist.indexOf(serviceItem);
              if (serviceIndex == -1) {
                serviceIndex = playlist.indexOfUri(serviceItem.uri);
              }
            }
            else {
              serviceIndex = -1;
            }
          }

          if (playlist.isValidIndex(serviceIndex)) {
            playlist.setCurrentIndex(serviceIndex);
          }
        }

        // The service's playback position is copied whenever the service had a playlist.
        playlist.playbackPosition = audioService.getPlaybackPosition();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
    }
  }

  // Play a specific track from the playlist.
  private void playTrackAt(int index) {

    // Start it at this index.
    if (playlist != null) {
      // Sets the playlist index first, then reads the item through the adapter; with no adapter,
      // no item or no service nothing is sent. The play intent names the track only by index, so
      // the service's playlist is replaced first to make that index point into this list.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (item != null && audioService != null) {

      // Make sure the service has the current playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;

      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                     Audio137209.this, audioService.getClass());
      playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Dropped so the next setStatusText looks the title view up again.
      trackTitleView = null;

      // Get ready for when service is ready.
      if (!serviceBound) {
        // If the service is not bound yet, the same intent is used to bind, and onServiceConnected
        // then provides the service reference.
        serviceStarted = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Background pass that brings the cache service's per-track records in line with files on disk
   * and with the service's playback state, returning whether anything changed. activity must be
   * set before execute, since the task reads the activity's playlist and services directly. onStop
   * cancels it, and both loops stop at the next track once cancelled.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio137209 activity;

    @Override
    protected Object doInBackground(Object[] p1) {

      boolean changed = false;

      if (activity.playlist == null || activity.audioCacheService == null) {
        // Do nothing - just finish.
      }
      else {

        // Check if we have a media file for each track and set its status accordingly.
        int n = activity.playlist.size();

        // online holds NetworkState.isWifi() and wifi holds NetworkState.isConnected(); online
        // gates the saved-file check below and wifi gates restarting queued downloads.
        boolean online = NetworkState.isWifi();
        boolean wifi = NetworkState.isConnected();

        CacheItem cacheItem;
        AudioItem item;
        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Get the current track from the service if it's for the active playlist.
          AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0; i < n && !isCancelled(); i++) {

            item = activity.playlist.getItem(i);
            if (item != null) {

              String path = item.uri;
              boolean isCurrent = item.isSameAs(currentTrack);

              // Only fix items the cache already knows about.
              if (activity.audioCacheService.hasItem(path)) {

                cacheItem = activity.audioCacheService.getCacheItem(path);

                // A saved record stays saved only while online holds and its file name is
                // non-empty and exists under getFilePath; otherwise saved is cleared. A DOWNLOADED
                // record not yet saved becomes saved under the same test, or drops back to NONE.
                if (cacheItem.saved) {

                  boolean savedSet = online &&
                                     activity.audioCacheService != null &&
                                     cacheItem.fileName != null &&
                                     cacheItem.fileName.length() > 0 &&
                                     new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!savedSet) {
                    activity.audioCacheService.setItemSaved(path, false);
                    changed = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean savedSet = online &&
                        activity.audioCacheService != null &&
                        cacheItem.fileName != null &&
                        cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    if (savedSet) {
                      activity.audioCacheService.setItemSaved(path, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }

                // Restart queued downloads; stop tracks that are no longer playing.
                CacheItem.CacheState status = cacheItem.state;
                if (wifi && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) {
                  // A PLAYING or STREAMING record is set to STOPPED unless it is the current track
                  // of the playlist the service holds.
                  if (!isPlaylistPlaying || !isCurrent) {
                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              if (isPlaylistPlaying) {

                // The service's current track then gets STREAMING, PLAYING or PAUSED from the
                // service state; a service in any other state leaves that record as it is.
                if (isCurrent) {
                  // Set proper status for the currently playing track.
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  }
                  else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else {

          // Service not available, so only fix the saved state.
          for (int i = 0; i < n && !isCancelled(); i++) {

            item = activity.playlist.getItem(i);
            if (item != null) {

              String path = item.uri;

              if (activity.audioCacheService.hasItem(path)) {

                cacheItem = activity.audioCacheService.getCacheItem(path);

                if (cacheItem.saved) {

                  boolean savedSet = online &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!savedSet) {
                    activity.audioCacheService.setItemSaved(path, false);
                    changed = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                    boolean savedSet = online &&
                        activity.audioCacheService != null &&
                        cacheItem.fileName != null &&
                        cacheItem.fileName.length() > 0 &&
                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                    if (savedSet) {
                      activity.audioCacheService.setItemSaved(path, true);
                    }
                    else {
                      activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }

      // Boxed so the raw AsyncTask can return it as an Object; onPostExecute unboxes it.
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object resultObj) {

      // Redraws the whole list only when the pass changed at least one record and the task was not
      // cancelled.
      boolean changed = (Boolean) resultObj;

      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          // Track statuses have changed, so update the screen.
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  // Turn a sound type into text.
  private String getSoundTypeLabel(int ringtoneType) {

    // Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels;
    // setAsSound passes only these three from the shown callers, and any other value throws
    // IllegalArgumentException.
    int textId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        textId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        textId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        textId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(textId);
  }

  private static String getAnalyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  // Start getting a new playlist.
  private void expandPlaylist() {

    // Rebuilds the playlist from the resource arrays in PlaylistManager: an empty playlist with
    // this id, source and the current modes is parked with setCurrentPlaylist, the array resource
    // ids go in the intent, and the result is saved to the JSON file. PLAYLIST_EXPANDED, or an
    // ERROR with ERROR_EXPANDING, later stops the refresh animation started here.
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(),
                               Audio137209_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio137209/playlist_589630_617121_137209";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();

    Playlist expandingPlaylist = builder.build();
    Audio137209_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137209_track_files);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137209_track_titles);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137209_track_descriptions);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137209_track_types);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137209_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }


  // Refresh the list adapter.
  private void refreshList() {

    if (recyclerView == null) {
      return;
    }

    // The adapter is created once, with this activity as click and context-menu listener; later
    // calls only swap its playlist, keeping the same adapter object.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                    R.layout.audio_list_row_audio137209);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Scroll position saved by saveListIndex; 0 when nothing was saved yet.
      int lastIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastIndex);
      }
    }

    // Start a pending auto-play if the service is idle.
    if (playlist == null || audioService == null) {
      return;
    }

    // Auto-play only starts when the service is stopped, or is paused on some other playlist;
    // otherwise the index is dropped. With no playlist or no service, both flags survive for
    // onServiceConnected.
    if (autoPlayTrackIndex >= 0) {

      boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

      if (audioService.isStopped() ||
          (audioService.isPaused() && !isSameAsService))
      {

        // Play a track from the selected playlist.
        playTrackAt(autoPlayTrackIndex);
      }

      autoPlayTrackIndex = -1;
    }
    else if (playFirstOnConnect) {

      boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

      if (audioService.isStopped() ||
          (audioService.isPaused() && !isSameAsService))
      {

        // Play a track from the selected playlist.
        playTrackAt(0);
      }
    }

    // Cleared even when nothing was played, so once a playlist and service are present
    // playFirstOnConnect is one-shot.
    playFirstOnConnect = false;
  }

  private Playlist.RepeatMode getRepeatMode() {

    // Reads REPEAT_MODE from the shared SoundBoardActivity preferences written by setRepeatMode,
    // defaulting to OFF. valueOf throws IllegalArgumentException if the stored text is not a
    // RepeatMode name. The playlist and service values are consulted only while mode is still
    // null.
    Playlist.RepeatMode mode = null;

    String PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  // Save the current list index to the activity preferences.
  private void saveListIndex() {
    if (layoutManager != null) {
      // Stores the first fully visible row; NO_POSITION (-1, nothing fully visible) becomes 0.
      // commit writes synchronously, so the value is stored before onPause or a refresh goes on.
      int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastIndex == RecyclerView.NO_POSITION) {
        lastIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastIndex);
          editor.commit();
        }
      }
    }
  }

  // See whether the current playlist is playing.
  private boolean isPlaylistPlaying() {
    // Means this playlist is loaded on the service, whether or not audio is actually playing.
    return audioService != null &&
                      playlist != null &&
                      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime write-settings grant, so access counts as given.
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean hasPhoneRadio() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a radio, so only PHONE_TYPE_NONE blocks the
    // ringtone entry and the ringtone action.
    return manager == null ||
        manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Start the refresh menu item.
   */
  private void startRefreshAnimation() {

    // If the menu isn't ready, just set a flag.
    refreshProgressActive = true;
    // Expanding the action view shows the progress view and clears the flag; without a menu item
    // the flag stays true for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgressActive = false;
    }
  }

  /**
   * Stop the refresh menu item.
   */
  private void stopRefreshAnimation() {

    // If the menu isn't ready, just clear the flag
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressActive = false;
  }

  // Ask PlaylistManager to save the playlist file.
  private void savePlaylist() {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.action.SAVE", null, this, Audio137209_PlaylistManager.class);
    String filename = "Audio137209_playlist.json";
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
    // PlaylistManager receives the playlist through its static setCurrentPlaylist rather than the
    // intent, so this must happen before the SAVE intent is sent; the PLAYLIST_SAVED reply is
    // ignored.
    Audio137209_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  //-- PRIVATE CLASSES

  /**
   * Receive state updates from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Do nothing if this playlist isn't playing.
      boolean activePlaylist = isPlaylistPlaying();
      if (!activePlaylist) {
        return;
      }

      // A state change redraws every row so the rows reflect the new track statuses; the state and
      // player type extras are read but not used.
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

        // Refresh the adapter to set appropriate track status.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {

        // Update seek bar position
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {

          // The position defaults to 0 when the extra is missing, and the time text shows the same
          // value as the bar.
          int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(seekPosition));
          }
        }
      }
      else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
        // A service error message replaces the status text, which is then saved with the instance
        // state.
        String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /** Handle messages from PlaylistManager. */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      boolean isPlaylistPlaying;

      if ("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Worked out before playlist is replaced, so it compares with the old playlist: true when
        // the service has no playlist or the same one. In that case the new list is pushed to the
        // service again after setPlaylistOnService.
        isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Keep the repeat and shuffle modes when loading.
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio137209_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;

          // Keep service in sync with activity.
          setPlaylistOnService(playlist);
          refreshList();
          // A loaded playlist is saved again here; expanded playlists are saved by PlaylistManager
          // itself through SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // The PlaylistManager didn't load the playlist, so start expanding it.
        expandPlaylist();
      }
      else if ("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Keep the repeat and shuffle modes when loading.
        Playlist.RepeatMode mode = getRepeatMode();

        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio137209_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;

          // Keep service in sync with activity.
          setPlaylistOnService(playlist);

          refreshList();

          if (isPlaylistPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        // Nothing to do.
      }
      else if ("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.ERROR".equals(action)) {

        String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name outside PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:

              // Getting the new list failed, so stop the refresh animation.
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  //-- ANDROMOACTIVITY PASSTHROUGH OVERRIDES
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int statusBarColor) {
    // A white swatch is ignored, keeping the previous toolbar colour.
    if (color != Color.WHITE) {
      toolbarColor = color;
    }
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio137209_activity_title);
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {

    // Stop the service if it's playing.
    if (audioService != null && !configRetained && audioService.isPlaying()) {
      // configRetained is true only during a configuration change, so a rotation does not count as
      // leaving and playback goes on.
      startService(new Intent(audioService.getStopAction(), null,
                              Audio137209.this, audioService.getClass()));
    }
  }

  /**
   * Handle the return from the write settings screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int returnCode, Intent data) {

    // Only the write-settings screen is handled here; on success the set-as request continues into
    // the storage permission step, otherwise it is dropped. Every code is then passed to the
    // superclass.
    switch (requestCode) {
      case REQUEST_PERMISSION_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingItemIndex != -1) {
            setAsWithPermission(pendingRequestCode, pendingItemIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, returnCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {

    if (view == null) {
      return;
    }

    int id = view.getId();
    // Play puts this playlist on the service and asks for its current index, or 0 without a
    // playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                       Audio137209.this, audioService.getClass());
        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
        startService(playIntent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio137209");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null,
                                Audio137209.this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null,
                                Audio137209.this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // When this playlist is on the service, the service steps; otherwise only the playlist's
      // index moves and the list is redrawn, with no playback.
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getPreviousAction(), null,
                                Audio137209.this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null,
                                Audio137209.this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle mode itself is not changed here.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        getString(R.string.audio_shuffle_is_on);
      }
      else {
        getString(R.string.audio_shuffle_is_off);
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each new mode and toasting
      // its message.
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // itemId carries the playlist position given when the menu was built and groupId picks the
    // action; -1 and unknown groups go to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info only stores the item and shows the progress dialog; onPrepareDialog then starts
    // the lookup for trackInfoItem.
    if (groupId == 6) {
      // Show the track info for this item.
      if (playlist != null) {
        AudioItem selectedItem = playlist.getItem(itemId);
        if (selectedItem != null) {
          selectedItem.type.isLiveStream();
          trackInfoItem = selectedItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    boolean logPlay = false;
    switch (groupId) {
      // Groups 1 to 3 set the track as ringtone, notification sound or alarm, asking for
      // write-settings access first when it is missing; each uses the REQUEST_PERMISSION code of
      // the same number.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(REQUEST_PERMISSION_RINGTONE, itemId);
          }
          else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
          }
          else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(REQUEST_PERMISSION_ALARM, itemId);
          }
          else {
            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              String shareMessage = formatNowPlaying(selectedItem);
              if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, AppNames.getName(this, appId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;

      case 11:
        // Download the track, then play it.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // The play intent carries the track index, playlist id, the manager action prefix and
            // a PendingIntent that reloads the JSON playlist, and is wrapped in a PendingIntent
            // handed over with the download. Separate RequestCodes.next() values keep the two
            // PendingIntents from being matched as one.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selectedItem.title;
            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                           null, this, AudioService.class);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio137209_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
            }
            Intent loadIntent = Audio137209_PlaylistManager.createLoadIntent(this, "Audio137209_playlist.json");
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service is called directly; otherwise the DOWNLOAD intent starts it
            // with the same PendingIntent and AUTOPLAY set.
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri, false, true, pendingPlay);
            }
            else {
              Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
            logPlay = true;
          }
        }
        break;

      case 12:
        // Download the track without playing it.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(selectedItem.uri);
            }
            else {
              Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;

      // Groups 14 and 15 both play the chosen track and count as a play for logging.
      case 14:
      case 15:
        playTrackAt(itemId);
        logPlay = true;
        break;

      case 16:
        // Pause and stop act only when the chosen row is the current track of the playlist on the
        // service; other rows are ignored.
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null,
                                  Audio137209.this, audioService.getClass()));
        }
        break;

      case 17:
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null,
                                  Audio137209.this, audioService.getClass()));
        }
        break;

      case 18:
        // Move the track back to its start.
        if (audioService != null && playlist != null) {
          boolean reset = false;
          // For the current track the service also seeks to 0; for any other row only the cache's
          // stored progress is reset, which needs the cache service bound.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            reset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            reset = true;
          }

          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Delete the downloaded file.
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(selectedItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                               null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // Download-then-play and plain plays are logged as Play events.
    if (logPlay) {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio137209");
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio137209_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppNames.getDefaultIndex(this);
    }

    boolean isGettingTrackInfo = false;
    // Restores the fields onSaveInstanceState wrote; a saved trackInfoItem means a lookup was
    // interrupted, and it starts again when the managed progress dialog is prepared anew.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        isGettingTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A notification intent may ask to play a track.
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when absent, meaning no auto-play; refreshList or onServiceConnected consumes the
      // index.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnConnect = false;

    // While PlaylistManager is already loading, its broadcast will bring the playlist, so no new
    // load is started.
    boolean isLoading = Audio137209_PlaylistManager.isLoading(this);
    if (!isLoading) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio137209_track_types,
                                R.array.Audio137209_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Load the saved playlist file if it is less than a day old;
        // always load it when restoring track info.
        loadPlaylist(showingTrackInfo || isGettingTrackInfo ?
                     0 :
                     86400000L);
      }
      else {
        // Build the playlist right now.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio137209/playlist_589630_617121_137209";
        builder = builder.withResources(this, R.array.Audio137209_track_files,
                                              R.array.Audio137209_track_titles,
                                              R.array.Audio137209_track_descriptions,
                                              R.array.Audio137209_track_types);
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else {
      // A fresh start recomputes the flags; after recreation the values restored above are kept.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio137209_track_types,
                                  R.array.Audio137209_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Keep rotating the menu action.
      if (Audio137209_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Attach the ad.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the rotation so onPause can tell a rotation from leaving.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // Stored for onPause, which compares it with the rotation at pause time.
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:

        // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
        // onSaveInstanceState reads the scroll position from.
        trackInfoView = LayoutInflater.from(this)
                                             .inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    // Closing either way clears showingTrackInfo so the dialog is
                                    // not shown again after recreation.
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
        break;

      case DIALOG_GETTING_TRACK_INFO:

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface pdialog) {
            // Cancelling stops the running task and removes the dialog, so the next request builds
            // a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    // showShareAction puts share on the toolbar with its icon; otherwise the item is removed from
    // the menu.
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists, and a pending animation flag is
    // applied now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, layout);
  }

  @Override
  protected void onDestroy() {

    // Stop the service if it's playing.
    if (audioService != null && !configRetained && audioService.isPlaying()) {
      startService(new Intent(audioService.getStopAction(), null,
                              Audio137209.this, audioService.getClass()));
    }

    // The info task is cancelled and the item and service references dropped before the superclass
    // tears down.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = true;
    switch (item.getItemId()) {

      case R.id.goto_current_track:

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:

        // The scroll position is saved first so refreshList returns to it once the expanded
        // playlist arrives.
        saveListIndex();
        expandPlaylist();

        getAnalyticsEventName();

        String category = "Soundboard";
        String action = "Refresh";
        getActivityTitleForAnalytics();

        Analytics.logEvent(category, action, "Audio137209");
        break;

      case R.id.repeat_mode_all:
        // Menu repeat choices need a playlist and set the mode without a toast; without a playlist
        // the superclass gets the item.
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          String message = null;
          setRepeatMode(mode, message);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          String message = null;
          setRepeatMode(mode, message);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          String message = null;
          setRepeatMode(mode, message);
        }
        else {
          handled = false;
        }
        break;

      case R.id.share:

        String shareMessage = "";

        // An active service supplies its now-playing text, unless it equals no_track, plus the
        // shareable uri; otherwise the playlist's current item is formatted; the app name is the
        // last fallback.
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track)) )
          {
            shareMessage = getString(R.string.listening_to, trackTitle);
          }

          // Also append the path to it.
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            if (currentItem.isShareable()) {
              if (shareMessage.length() > 0) {
                shareMessage = shareMessage + " ";
              }

              shareMessage = shareMessage + currentItem.uri;
            }
          }
        }
        else if (playlist != null) {

          int index = playlist.getCurrentIndex();
          if (index != -1) {
            AudioItem current = playlist.getCurrentItem();
            shareMessage = formatNowPlaying(current);
          }
        }

        if (shareMessage.length() == 0) {
          shareMessage = getString(R.string.listening_to, AppNames.getName(this, appId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(sendIntent);
        break;

      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on:
        // Shuffle modes are left to the superclass.
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
                                  Audio137209.this, audioService.getClass()));
        }
        break;

      default:
        handled = false;
        break;
    }

    // Unhandled items go to the superclass, and its false is passed on.
    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void onItemClick(int position) {

    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) { return; }

    playTrackAt(position);

    getAnalyticsEventName();

    final String category = "Soundboard";
    final String action = "Play";
    getActivityTitleForAnalytics();
    Analytics.logEvent(category, action, "Audio137209");
  }

  /**
   * Create a context menu for the list item.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {

    // Each entry's group id picks the action in onContextItemSelected and its item id is the row
    // position. TYPE_RINGTONE is 1 and TYPE_NOTIFICATION is 2; alarm uses the literal 3 rather
    // than TYPE_ALARM (4); share is Menu.FIRST + 3, which is 4, matching case 4.
    if (playlist == null || !playlist.isValidIndex(position)) { return; }

    AudioItem item = playlist.getItem(position);

    // Use the title as the context menu header.
    if (item != null) {
      menu.setHeaderTitle(item.title);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Can't set ringtone if there's no phone.
    if (ringtoneEnabled && hasPhoneRadio()) {
      menu.add(RingtoneManager.TYPE_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) { menu.add(RingtoneManager.TYPE_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound); }

    if (alarmEnabled) { menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound); }

    if (shareEnabled) { menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share); }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPause() {
    super.onPause();

    // Stop the service if it's playing, unless the screen is only rotating.
    if (audioService != null && audioService.isPlaying()) {
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        int nowRotation = display.getRotation();
        if (displayRotation == nowRotation) {
          startService(new Intent(audioService.getStopAction(), null,
                                  Audio137209.this, audioService.getClass()));
        }
      }
    }

    saveListIndex();

    // Set again by onRetainCustomNonConfigurationInstance, which runs during a configuration
    // change after onStop, so onDestroy still sees true then.
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {

      TextView titleTextView;
      View headingView, lineView;
      TextView textView;

      // Fills the kept view from the track fields; each of artist, album, year, stream and
      // description shows its heading, divider and text only when non-empty, and hides all three
      // otherwise.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null) {
        titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ?
                              trackTitle :
                              getString(R.string.track_has_no_title));
      }

      headingView = trackInfoView.findViewById(R.id.artist_heading);
      lineView = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackArtist != null && trackArtist.length() > 0) {
        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headingView != null) { headingView.setVisibility(View.GONE); }
        if (lineView != null) { lineView.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }

      headingView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackAlbum != null && trackAlbum.length() > 0) {
        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headingView != null) { headingView.setVisibility(View.GONE); }
        if (lineView != null) { lineView.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }

      headingView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackYear != null && trackYear.length() > 0) {
        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headingView != null) { headingView.setVisibility(View.GONE); }
        if (lineView != null) { lineView.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }

      headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackShoutcast != null && trackShoutcast.length() > 0) {
        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (headingView != null) { headingView.setVisibility(View.GONE); }
        if (lineView != null) { lineView.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }

      headingView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackDescription != null && trackDescription.length() > 0) {
        if (headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackDescription);
          textView.setVisibility(View.VISIBLE);

          // Scrolling is posted so it runs after layout, restoring trackInfoScrollY saved in
          // onSaveInstanceState.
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
        if (headingView != null) { headingView.setVisibility(View.GONE); }
        if (lineView != null) { lineView.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {

      final AudioItem item = trackInfoItem;
      // A restored progress dialog with no item to look up is dismissed; the removal is posted
      // because the dialog is still being prepared.
      if (item == null) {
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        return;
      }

      if (item.type.isLiveStream()) {

        // Live streams use StreamInfoTask2, whose result goes through showTrackInfo; a URL whose
        // last lookup failed skips the task and shows only playlist data.
        if (isNewTrack(item.uri)) {
          trackInfoItem = item;
          StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
              showTrackInfo(item, info);
            }

            @Override
            public void onError(String url, int errorCode) {
                // Error codes -1 and -3 record the URL in lastBadHtml, which isNewTrack then
                // checks.
                if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
            }
        };

          StreamInfoTask2 task = new StreamInfoTask2(callback);
          trackInfoTask = task;
          String string = item.uri;
          task.execute(string);
        }
        else {
          // Already checked; show what's in the playlist.
          showTrackInfo(item, TrackInfo2.empty());
        }
        return;
      }

      trackInfoItem = item;
      // The listener fills the fields from the TrackInfo artist, album and year, or empty strings
      // for a null result, and swaps the progress dialog for the info dialog.
      TrackInfoListener callback = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackTitle = item.title;
            trackArtist = info != null ? info.artist : "";
            trackAlbum = info != null ? info.album : "";
            trackYear = info != null ? info.year : "";
            trackShoutcast = "";
            trackDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    };
      if (item.isAsset()) {
        AssetInfoTask task = new AssetInfoTask(callback);
        trackInfoTask = task;
        try {
          String path = item.uri;
          String folder = playlist != null ? playlist.folder : null;
          // Asset paths get the playlist folder as prefix: folder sounds and uri hog.mp3 give
          // sounds/hog.mp3; an empty or missing folder leaves the uri alone.
          String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

          AssetFileDescriptor afd = getAssets().openFd(assetPath);
          task.execute(afd);
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
          trackInfoTask = null;
          trackInfoItem = null;
          if (mainHandler != null) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                showTrackInfo(item, TrackInfo2.empty());
              }
            });
          }
          return;
        }
      }

      // Anything that is neither a live stream nor an asset is looked up by uri with
      // StreamInfoTask.
      StreamInfoTask task = new StreamInfoTask(callback);
      trackInfoTask = task;
      String string = item.uri;
      task.execute(string);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Checks the submenu entry for the stored repeat mode; a mode not listed falls to the Off
        // entry.
        Playlist.RepeatMode mode = getRepeatMode();
        int menuId;
        switch (mode) {
          default:
          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
        }

        item = subMenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE:
        // A grant resumes setAsSound for the stored row; a denial does nothing. The pending pair
        // is cleared after every result, including codes passed to the superclass.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_PERMISSION_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_PERMISSION_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {

    super.onRestart();

    if (playlistExpandable) {

      AdManager.refresh();

      // Picks up where PlaylistManager left off: an EXPANDED status starts a fresh expansion, a
      // SAVED one a load of a file up to 86,400,000 ms (one day) old.
      PlaylistStatus status = Audio137209_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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

    // Tell onUserLeaveHint / onDestroy whether to keep playing.
    configRetained = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // Keys written here must match those read in onCreate; the item is saved only while a lookup
    // runs.
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is up and its view exists.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackTitle);
    state.putString("TrackInfoAlbum", trackAlbum);
    state.putString("TrackInfoArtist", trackArtist);
    state.putString("TrackInfoYear", trackYear);
    state.putString("TrackInfoShoutcast", trackShoutcast);
    state.putString("TrackInfoDescription", trackDescription);

    state.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {

    super.onStart();

    // The player type comes from preferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceStarted stops a second bind while one is pending; onStop clears both flags after
    // unbinding. BIND_AUTO_CREATE creates SoundboardService when it is not running.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null,
                                     Audio137209.this, SoundboardService.class);
      playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Register receiver for progress updates
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }

  // Disconnect from the Service and unregister the receivers.

  @Override
  protected void onStop() {
    super.onStop();

    // Saved only when no save is already in progress.
    if (playlistExpandable && !Audio137209_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding leaves audioService set; the receivers below are unregistered so no broadcast
    // reaches the stopped activity.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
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

    // Cached views are dropped and looked up again on next use.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Applies the mode to the service, the playlist and the shared REPEAT_MODE preference read by
   * getRepeatMode, so the choice survives restarts. A non-empty message is shown in one reused
   * Toast, so quick repeated changes replace its text instead of stacking.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {

    // Set it on the service as well.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Also an application option.
    String PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        String modeName = mode.name();
        editor.putString("REPEAT_MODE", modeName);
        editor.commit();
      }
    }

    // Tell the user that things changed.
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {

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
}
