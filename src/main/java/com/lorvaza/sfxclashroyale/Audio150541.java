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

public class Audio150541 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * for the "material" style.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Filled in when the audio connection delivers the service and cleared in onDestroy; every use
   * is null-checked because taps and broadcasts can arrive before binding finishes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Null until the cache connection succeeds; download and delete actions then fall back to
   * sending intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so a finishing sync does not redraw a stopped screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content of the track info dialog, inflated in onCreateDialog and read in onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's description, saved across recreation and reapplied after
   * layout; each newly fetched track resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold what the info dialog shows; a null or empty one hides its whole
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog reads it to
   * start the fetch, and it is cleared when results arrive or the fetch is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  // Stream URL whose 7.html page could not be read; written from the info task's thread
  volatile String lastErrorHtml;
  /**
   * True when the playlist has to be built by the playlist manager; it decides whether the list is
   * loaded on create, saved on stop and refreshed on restart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once both playlist and service are ready; whichever of
   * them arrives last triggers it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance, so onDestroy and onUserLeaveHint leave playback
   * running through a recreation; cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose expanded action view serves as the busy indicator; null before the
   * menu exists or when refresh is not offered.
   */
  private MenuItem refreshItem;
  /**
   * Records a start of the busy indicator requested before the menu existed; onCreateOptionsMenu
   * replays it.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; set only for manager-built playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The list this screen shows. Manager broadcasts replace it, and on binding it becomes the
   * service's own object when both describe the same playlist.
   */
  private Playlist playlist;
  private PlaylistLoader pendingLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  /**
   * Index passed to AppNames for the fallback share text; -1 until onCreate sets the default.
   */
  int appNameId = -1;
  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission step, paired
   * with the playlist index in pendingPermissionType; -1 in both means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;
  /**
   * Overwritten from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is kept and its text replaced, so repeated repeat-mode taps reuse it instead of
   * creating a new one each time.
   */
  private Toast toast = null;
  private int unsetMaskA = -536870913;
  private int unsetMaskB = -536870913;
  /**
   * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as a bind is requested, so onStart and playTrackAt do not bind again while the
   * connection is still pending; cleared on unbind.
   */
  private boolean serviceStarted = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private boolean shareIconShown = false;
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it run there, as dialog
   * calls require.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation at creation; onPause compares against it to tell a real exit from a rotation.
   */
  private int lastRotation = -1;
  /**
   * Index from the launch intent's AutoPlayTrack extra, played once playlist and service are both
   * ready; -1 means none and it is reset after use.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection used for every bind to the playback service; on connect it reconciles the two
   * playlists and runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder, otherwise the cast throws ClassCastException.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      if (playlist != null && audioService != null)
      {
        Playlist current = audioService.getPlaylist();
        // If the service already holds a non-empty list and it is this playlist, the service's
        // object is adopted so list and player share current index and state; if it holds a
        // different list, the service keeps it untouched.
        if (current != null && current.size() != 0)
        {
          if (playlist.isSamePlaylist(current))
          {
            playlist = current;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(current);
          }
        }
        else
        {
          // The service has no list, or an empty one, so this screen's list becomes the service's.
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        // A launch request for a specific track takes precedence over autoPlayPending; both are
        // cleared so auto-play runs once.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * On connect, selects the shared cache file and merges this screen's own cache file into it; on
   * disconnect, pendingLoader is dropped with the binding.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio150541_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingLoader = null;
    }
  };
  /**
   * Each run flips the elapsed-time label, so two runs make one blink cycle; when blinkVisible is
   * false on entry, that run hides the label.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (timeCurrentView != null)
      {
        TextView view;
        int visibility;
        // This alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space,
        // so the row does not shift while blinking.
        if (blinkVisible)
        {
          view = timeCurrentView;
          visibility = View.VISIBLE;
        }
        else
        {
          view = timeCurrentView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays and mirrors the position into the seek bar and
   * time label. It reschedules itself through the seek bar, so polling stops as soon as the
   * service is not playing or the seek bar reference is null.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // -1 means the service reports no position; the label then shows 0:00.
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
            seekBar.postDelayed(seekBarUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the "listening to" sentence for an item. Non-empty artist, album and year follow the
   * title in parentheses in that order, joined by ", ": title "Song", artist "Band", year "1999"
   * gives "Song (Band, 1999)", and year alone gives "Song (1999)". A shareable item gets a space
   * and its uri appended. Without a title only the uri is used, and a null item passes an empty
   * argument to the format string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Last permission step before setting a sound. The request and index are stored first so the
   * rationale dialog or onRequestPermissionsResult can finish the job later. Without storage
   * permission it either shows a rationale whose OK asks the system, or asks directly; with the
   * permission the sound is set at once and the pending pair is cleared.
   */
  private void checkStoragePermissionThenSet(int request, int index)
  {
    pendingPermissionRequest = request;
    pendingPermissionType = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // A rationale is shown when the user has declined this permission before.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -2 and -1 are the platform's negative and positive button codes; showConfirmDialog
            // wires Cancel and OK to this one listener.
            switch (which)
            {
            case -2:
              pendingPermissionRequest = -1;
              pendingPermissionType = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Audio150541.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
              return;
            default:
              pendingPermissionRequest = -1;
              pendingPermissionType = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
      return;
    }
    // Request codes 1, 2 and 3 become type values 1, 2 and 4, which getRingtoneTypeName names
    // ringtone, notification sound and alarm sound.
    switch (request)
    {
    case 1:
      setAsRingtoneOrSound(index, 1);
      break;
    case 2:
      setAsRingtoneOrSound(index, 2);
      break;
    case 3:
      setAsRingtoneOrSound(index, 4);
      break;
    default:
      break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
   * milliseconds; 86400000 is 24 hours. The answer arrives later as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistService(long maxAge)
  {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.LOAD", null, this, Audio150541_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio150541_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the info dialog fields for a live stream. With real stream data, details lists online
   * status, listener counts and bitrate, one per line. Artist, album and year are always cleared
   * on this path.
   */
  private void applyShoutcastInfo(AudioItem item, TrackInfo2 info)
  {
    String details;
    // TrackInfo2.empty() is compared by reference. Only the exact object returned by empty() is
    // treated as "no info".
    if (info != null && info != TrackInfo2.empty())
    {
      String separator = System.getProperty("line.separator");
      // Item title "Radio" with song "Tune" gives "Radio", two line separators, then "Tune"; an
      // empty song title leaves just "Radio".
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // A status of 0 selects the offline text and any other value selects the online text.
      details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
          + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
          + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
          + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      details = "";
    }
    trackInfoShoutcast = details;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Completes a fetch: forgets the pending task and item at once, then on the main thread closes
   * progress dialog 3, fills the fields and opens info dialog 2 with its scroll reset to the top.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          applyShoutcastInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorHtml(item.uri);
        }
      });
  }

  /**
   * Applies a repeat mode to the service, the local playlist and the shared preferences under
   * REPEAT_MODE as the enum name, which getRepeatMode reads back. A non-empty message is shown in
   * the reused toast; menu callers pass null and get no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the next getRepeatMode already sees the new value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0 && message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one listener that tells them apart by button code; the cancel listener
   * covers dismissal by back press or an outside touch.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private boolean cachedFileExists(String fileName)
  {
    // False without a bound cache service or a file name; otherwise asks the service for the file
    // path and checks that the file is on disk.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewErrorHtml(String url)
  {
    // True when the url is non-null and differs from the last stream url whose info page failed; a
    // null url gives false.
    return url != null && !url.equals(lastErrorHtml);
  }

  /**
   * First step for setting a sound on systems that gate system settings. It stores the request and
   * index; OK opens the system page where the user can allow this package to change settings, with
   * request code 50, and onActivityResult continues from there. Cancel or dismissal clears the
   * pending pair.
   */
  private void requestWriteSettingsPermission(int request, int index)
  {
    pendingPermissionRequest = request;
    pendingPermissionType = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the track it is on
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // If the service's list is not the screen's previous list, the new list is handed over
        // only when it is the same playlist; otherwise the service keeps playing its own list.
        if (!current.matches(playlist))
        {
          if (!current.isSamePlaylist(newPlaylist))
            return;
          // Recovers the service's track: its list's current index if that index still points at
          // the service's current item, otherwise that item's position in the new list, found by
          // item and then by uri. Example: the track was at index 3 and a new first entry moves it
          // to 4, so indexOf returns 4.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
                index = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The playback position is carried over so the place in the track is kept after the
        // handover.
        newPlaylist.playbackPosition = audioService.getPlaybackPosition();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * Keeps the text for saving across recreation and shows it in the title view, looked up lazily
   * because onStop and playTrackAt clear the cached reference.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * Moves the list's cursor, then, only when the adapter has an item at that index and the service
   * is connected, hands the list to the service and sends a play command with the index.
   * startService keeps the service running apart from the binding; the bind, with flag 1
   * (BIND_AUTO_CREATE), is requested only while unbound.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces setStatusText to look the title view up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceStarted = true;
        bindService(intent, audioConnection, 1);
      }
    }
  }

  /**
   * Checks preconditions in order and reports each failure with a toast: external storage mounted,
   * a playlist, a valid index with an item, not a live stream, and for ringtones a phone radio. It
   * then hands item, folder and type to SetRingtoneService, whose outcome comes back as a local
   * broadcast.
   */
  private void setAsRingtoneOrSound(int index, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps 1, 2 and 4 to their label strings; any other value throws IllegalArgumentException, so
   * callers may pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String soundboardEventName()
  {
    // Always yields "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Starts a full rebuild of the playlist from the track resource arrays. The playlist built here,
   * with id, source, modes and class name, is passed to the manager's static holder before the
   * intent is sent, so it is in place when the service runs. The manager saves the result and
   * answers with PLAYLIST_EXPANDED, which replaces the list and stops the busy indicator started
   * here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio150541_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio150541/playlist_589630_617121_150541";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio150541_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio150541_track_files);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio150541_track_titles);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio150541_track_descriptions);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio150541_track_types);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio150541_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist, creating the adapter the first time and swapping its list
   * afterwards, then scrolls to the row saved by savePlaylistIndex, or 0. If the service is ready
   * it runs any pending auto-play; otherwise the request waits for onServiceConnected.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio150541));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on another playlist; a
        // playing service, or one paused on this list, is left alone. The requested index is
        // dropped either way.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrackAt(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Reads the saved mode, defaulting to OFF when none is stored; valueOf throws if the stored name
   * is not a RepeatMode constant. The playlist and service are consulted only when the preferences
   * object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
    Playlist.RepeatMode repeatMode;
    if (sharedPreferences != null)
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      repeatMode = null;
    if (repeatMode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Remembers the first fully visible row in this activity's private preferences under listIndex;
   * when no row is fully visible the result is -1 and 0 is stored instead.
   */
  private void savePlaylistIndex()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          editor.commit();
        }
      }
    }
  }

  private boolean isPlaybackOfPlaylist()
  {
    // True when the service's list is this screen's list; prev, next and the service receiver use
    // it to decide whether service state concerns this screen.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 changing system settings needs no runtime grant, so the check passes.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // Phone type 0 is PHONE_TYPE_NONE, meaning no phone radio; a missing TelephonyManager counts
    // as having one.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh item's action view as the busy indicator; if the menu does not exist yet,
   * progressPending makes onCreateOptionsMenu start it later.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    progressPending = pending;
  }

  /**
   * Also clears any pending start, so a later menu creation does not bring the indicator back.
   */
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressPending = false;
  }

  /**
   * The playlist goes to the manager's static holder before the SAVE intent is sent, so the
   * service writes this list to Audio150541_playlist.json.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.SAVE", null, this, Audio150541_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio150541_playlist.json");
    Audio150541_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative positions are ignored; other rows play and log a play event.
    if (index < 0)
      return;
    playTrackAt(index);
    soundboardEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio150541");
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // Group ids 1 to 4 select the action in onContextItemSelected, and the item id carries the
    // playlist index. The ringtone entry is offered only on devices with a phone radio, matching
    // the check in setAsRingtoneOrSound.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneAllowed && hasTelephony())
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio150541_activity_title);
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
    // Returning from the write-settings screen opened by requestWriteSettingsPermission
    if (requestCode == 50)
    {
      // With the grant given, the stored request continues to the storage step; without it the
      // request is dropped.
      if (canWriteSettings())
      {
        if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
          checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
      }
      else
      {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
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
   * Routes the player buttons. Play, pause and stop go to the service as intents and need it to be
   * connected. Prev and next go to the service when it is on this list; otherwise they only move
   * the list's own cursor and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Starts at the list's current index, or 0 when there is no list.
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
          startService(intent);
          soundboardEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio150541");
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlaybackOfPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlaybackOfPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            getString(R.string.audio_shuffle_is_on);
            return;
          }
          Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
          return;
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  /**
   * The item id is the playlist index and the group id picks the action; id -1 goes to the
   * superclass. Group 6 opens progress dialog 3, which starts a track info fetch. Groups 1 to 3
   * set sounds through the write-settings grant and then the storage grant, either of which may
   * finish later in a callback. Group 4 shares, and groups 11 to 19 download, play, pause, stop,
   * rewind and delete cached files.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        // In the nested switch a plain break reaches the play analytics below it, while break
        // groups skips them; either way true is returned.
        groups: switch (groupId)
        {
        case 1:
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSet(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSet(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              checkStoragePermissionThenSet(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (shareAllowed)
          {
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                String text = buildNowPlayingText(audioItem);
                // With no text to share, the sentence names the app instead.
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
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
        default:
          switch (groupId)
          {
          case 11:
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
              {
                // Each PendingIntent gets its own request code, because PendingIntents whose
                // intents differ only in extras are otherwise treated as one and would keep the
                // first extras.
                int requestCode = RequestCodes.next();
                Playlist current = playlist;
                String title = audioItem.title;
                // Play intent handed to the cache as its auto-play request; it names the track,
                // player, playlist id, manager prefix and title, and carries a PendingIntent that
                // reloads the saved playlist.
                Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                if (current != null)
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", current.id);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio150541_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                  playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                Intent loadIntent = Audio150541_PlaylistManager.createLoadIntent(this, "Audio150541_playlist.json");
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  // With a bound cache the download is requested directly; otherwise the same
                  // request goes to AudioCacheService as a DOWNLOAD intent with auto-play on.
                  if (cacheService != null)
                  {
                    cacheService.download(audioItem.uri, false, true, service);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break groups;
          case 12:
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              // Only remote items that are not live streams are queued; anything else returns true
              // with nothing done.
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
              {
                if (cacheService != null)
                {
                  cacheService.queueDownload(audioItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          case 13:
            // Cancelling needs a bound cache; without one nothing happens.
            if (playlist != null && cacheService != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                cacheService.cancelDownload(audioItem.uri);
                return true;
              }
            }
            break groups;
          case 14:
          case 15:
            playTrackAt(itemId);
            break;
          case 16:
            // Pause and stop act only when the service holds this list and the row is its current
            // track.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break groups;
          case 17:
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 1;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break groups;
          case 18:
            // Rewind: for the service's current track the player seeks to 0, and for any row the
            // cache's stored progress for its uri is reset when the cache is bound. Rows are
            // redrawn only when something changed.
            if (audioService != null && playlist != null)
            {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null)
                  cacheService.setItemProgress(playlist.getUri(itemId), 0);
                changed = true;
              }
              else if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          case 19:
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                if (cacheService != null)
                {
                  cacheService.deleteCachedFile(audioItem.uri);
                  return true;
                }
                // Without a bound cache, deletion is requested from AudioCacheService by intent.
                Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default:
            return super.onContextItemSelected(item);
          }
          soundboardEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio150541");
          return true;
        }
      }
      else if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.type.isLiveStream();
          // showDialog(3) calls onPrepareDialog, which reads this item to know what to fetch.
          pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the list, restores dialog and status state, reads the launch auto-play index, then
   * obtains a playlist. If the manager is idle, it either asks the manager to load the saved list
   * or builds the list straight from the resource arrays and shows it; if the manager is busy, the
   * result arrives later as a broadcast.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio150541_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1)
      appNameId = AppNames.getDefaultIndex(this);
    boolean trackInfoPending;
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastErrorHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A fetch that was in progress at save time counts as track info being shown.
      if (pendingTrackItem != null)
        trackInfoPending = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Audio150541_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio150541_track_types, R.array.Audio150541_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // With no info dialog open or pending, maxAge is 86400000 ms (24 hours); otherwise 0 is
        // passed.
        loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // Lists that need no manager are built synchronously from the four track arrays and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio150541/playlist_589630_617121_150541";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio150541_track_files,
            R.array.Audio150541_track_titles, R.array.Audio150541_track_descriptions, R.array.Audio150541_track_types);
        resourceExpander.source = Playlist.PlaylistSource.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // After recreation these flags came from the bundle; on a fresh start they are computed from
      // the resources.
      if (bundle == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio150541_track_types, R.array.Audio150541_track_files);
      if (Audio150541_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Stored for onPause, which compares rotations to tell leaving from recreation.
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null)
      lastRotation = defaultDisplay.getRotation();
  }

  /**
   * Dialog 2 is the track info dialog; OK or cancel clears showingTrackInfo, which onPrepareDialog
   * and onSaveInstanceState check. Dialog 3 is the indeterminate progress shown while info is
   * fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (pendingTask != null)
          {
            // Cancelling the progress dialog cancels the fetch, and removeDialog discards the
            // dialog so the next showDialog(3) builds a fresh one.
            pendingTask.cancel(true);
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (shareIconShown)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for manager-built lists; a busy indicator requested before the
    // menu existed is started now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
        startRefreshAnimation();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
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
    // Stops playback unless a recreation is under way, and cancels any info fetch so its callback
    // does not reach a destroyed screen.
    if (audioService != null && !retainingInstance && audioService.isPlaying())
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    if (pendingTask != null)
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
    Playlist.RepeatMode repeatMode;
    boolean handled;
    // Items not handled here, handled set to false, are passed to the superclass.
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      savePlaylistIndex();
      expandPlaylist();
      soundboardEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Refresh", "Audio150541");
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      // Prefers what the service reports while it is active: its now-playing text unless that is
      // the no-track text, plus the uri of a shareable current item. Otherwise the list's current
      // item is described.
      String text = "";
      if (audioService != null && audioService.isActive())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isShareable())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, AppNames.getName(this, appNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      handled = false;
      break;
    }
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      handled = false;
      break;
    }
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if (audioService != null && audioService.isPlaying())
    {
      Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null)
      {
        int rotation = defaultDisplay.getRotation();
        // Same rotation means the activity is really leaving, not being recreated
        if (lastRotation == rotation)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    // The list position is saved on every pause, and retainingInstance is reset for the next
    // cycle.
    savePlaylistIndex();
    retainingInstance = false;
  }

  /**
   * For dialog 2, copies the stored fields into the inflated view and hides empty sections. For
   * dialog 3, starts the fetch for pendingTrackItem: live streams use StreamInfoTask2, assets use
   * AssetInfoTask on an opened asset descriptor, and other items use StreamInfoTask. Each fetch
   * closes dialog 3 and opens dialog 2 when it ends.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section is shown (VISIBLE) only when its text is non-empty. Otherwise it is
        // removed (GONE) so it takes no space.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted so it runs after the description has been laid out; done at
            // once, the view would have no height to scroll through.
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A stream whose info page already failed, recorded in lastErrorHtml, is not fetched
          // again. Its info dialog opens straight away with empty TrackInfo2.
          if (isNewErrorHtml(item.uri))
          {
            pendingTrackItem = item;
            StreamInfoTask2.DownloadListener shoutcastCallback = new StreamInfoTask2.DownloadListener()
            {
              @Override
              public void onTrackInfo(TrackInfo2 info)
              {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int errorCode)
              {
                lastErrorHtml = url;
                showTrackInfo(item, TrackInfo2.empty());
              }
            };
            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastCallback);
            pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        pendingTrackItem = item;
        TrackInfoListener callback = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(final TrackInfo info)
          {
              // Missing metadata leaves a field null, which hides its section; a missing or empty
              // title falls back to the item's title.
              final String title = (info != null) ? info.title : null;
              final String artist = (info != null) ? info.artist : null;
              final String album = (info != null) ? info.album : null;
              final String year = (info != null) ? info.year : null;
            pendingTask = null;
            pendingTrackItem = null;
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          pendingTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets sit under the playlist folder when one is set: folder "sounds" and uri
            // "a.mp3" open "sounds/a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened still gets an info dialog, showing the item's own
            // title and description.
            e.printStackTrace();
            pendingTask = null;
            pendingTrackItem = null;
            if (handler != null)
              handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, TrackInfo2.empty());
                }
              });
            return;
          }
        }
        StreamInfoTask streamTask = new StreamInfoTask(callback);
        pendingTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to fetch, the progress dialog is removed; posting defers this until
      // showDialog has finished showing it.
      if (handler != null)
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the repeat submenu entry that matches the saved mode; OFF and any other value check
    // the off entry.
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Continues a storage request from checkStoragePermissionThenSet using the stored index, with
    // codes 1, 2, 3 mapped to types 1, 2, 4. A denied or empty result sets nothing, and the
    // pending pair is cleared in every case.
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtoneOrSound(pendingPermissionType, 1);
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtoneOrSound(pendingPermissionType, 2);
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtoneOrSound(pendingPermissionType, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For manager-built lists the manager's saved status decides: EXPANDED rebuilds from the
    // resources, SAVED reloads the JSON with a 24-hour max age, and other statuses do nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio150541_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylistService(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Runs before onDestroy when the activity is recreated with retained state; the flag keeps
    // playback going through the recreation.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys mirror the reads in onCreate. The info dialog's scroll is read from the live view only
   * while the dialog is showing; otherwise no scroll value is written and onCreate falls back to
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingTrackItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    bundle.putString("LastBad7Html", lastErrorHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the soundboard service with flag 1 (BIND_AUTO_CREATE) unless a bind is live or
   * requested, and registers the three local receivers; each null check keeps a receiver from
   * being registered twice. onStop undoes all of it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarted)
    {
      serviceStarted = true;
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(intent, audioConnection, 1);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  /**
   * Saves a manager-built list unless a save is already running, cancels the cache sync, unbinds,
   * unregisters the receivers and drops cached views so they are looked up again after a restart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio150541_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // A color of -1 is ignored and the previous value kept.
    if (color != -1)
      toolbarColor = color;
  }

  @Override
  protected void onUserLeaveHint()
  {
    // Runs when the user leaves by choice, such as pressing Home; playback is stopped then too,
    // except during a recreation.
    if (audioService != null && !retainingInstance && audioService.isPlaying())
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
   * playlist, apply the saved repeat and shuffle modes, sync it into the service and redraw;
   * LOADED also saves it again. NOT_LOADED falls back to expanding, and an expanding error stops
   * the busy indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean reassign = false;
      if ("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced, against the old list: the service is pointed at the
        // new list only if it had none or was on this list.
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
          reassign = true;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio150541_PlaylistManager.getCurrentPlaylist();
        // A null result leaves the current list in place.
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (reassign)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
          reassign = true;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio150541_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (reassign)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts reach the status handling; PLAYLIST_SAVED needs nothing.
      if (!"com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws if the status string is not a PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          default:
            return;
          }
        }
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
   * Broadcasts are ignored unless the service is on this screen's list. State changes redraw the
   * rows, position updates move the seek bar and time label, and errors show their message in the
   * title line.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaybackOfPlaylist())
        return;
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
      {
        // Looked up lazily because onStop clears the reference.
        if (seekBar == null)
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        return;
      if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
          && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (message != null)
          setStatusText(message);
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files on disk and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Activity whose playlist, cache and service are read; it must be set before execute because
     * doInBackground dereferences it.
     */
    Audio150541 owner;

    /**
     * Walks every playlist item, stopping early once cancelled, and corrects its cache record. It
     * returns true when any record changed, so onPostExecute knows to redraw.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist current = owner.playlist;
      boolean changed = false;
      if (current != null && owner.cacheService != null)
      {
        // Both flags are read once per run from NetworkState; storageAvailable gates whether saved
        // files count, downloadAllowed gates re-queuing.
        boolean storageAvailable = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isConnected();
        if (owner.audioService != null)
        {
          boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service is on another list there is no current row here, so the empty item is
          // compared against instead.
          AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem audioItem = owner.playlist.getItem(index);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (owner.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                // A saved item loses its mark when storageAvailable is false or its file is gone;
                // a downloaded but unsaved item is marked saved if its file exists, else reset to
                // NONE.
                if (cacheItem.saved)
                {
                  if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName)))
                  {
                    owner.cacheService.setItemSaved(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && owner.cachedFileExists(cacheItem.fileName))
                    owner.cacheService.setItemSaved(uri, true);
                  else
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads are resubmitted only when downloadAllowed is true and the item
                // is remote and not a live stream.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                    owner.cacheService.queueDownload(audioItem.uri);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isServicePlaylist || !isCurrent))
                {
                  // A row still marked playing or streaming that is not the service's current
                  // track is set to STOPPED.
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes the service's state: STREAMING or PLAYING while playing,
              // PAUSED when paused; otherwise its record is left as it is.
              if (isServicePlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                  {
                    service = owner.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = owner.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!owner.audioService.isPaused())
                    continue;
                  service = owner.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the saved and downloaded marks are reconciled; play states stay
          // untouched.
          int count = owner.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem audioItem = owner.playlist.getItem(index);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (owner.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                if (cacheItem.saved)
                {
                  if (storageAvailable && owner.cachedFileExists(cacheItem.fileName))
                    continue;
                  owner.cacheService.setItemSaved(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (storageAvailable && owner.cachedFileExists(cacheItem.fileName))
                    owner.cacheService.setItemSaved(uri, true);
                  else
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws only if the task was not cancelled, something changed and the list view still
     * exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
