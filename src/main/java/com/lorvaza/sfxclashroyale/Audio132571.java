/*
 * Soundboard screen that lists a playlist of audio tracks and lets the user play them, set them as
 * ringtone, notification or alarm sound, share them, manage their cached downloads and view track
 * metadata. Playback runs in a bound audio service: onStart binds it and registers local broadcast
 * receivers, onStop unbinds and unregisters them, and the service connection merges the activity's
 * playlist with whatever the service already holds. The playlist is either built directly from
 * resource arrays in onCreate or produced by a playlist manager service, which is started with
 * load, expand or save intents and answers through PlaylistManagerReceiver. Most methods read the
 * playlist and audioService fields, and both may be null until those asynchronous steps finish.
 * Ringtone requests go through a write-settings check and then a storage-permission check, with
 * the request kept in the pending fields until a result callback resumes it.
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
 * The activity is its own click listener and its own adapter item-click and context-menu listener;
 * refreshList passes this three times when it creates the PlaylistAdapter.
 */
public class Audio132571
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sEnabled = true;
  /**
   * Shared by every instance of this screen; its only use here is isParentReachable, which asks it
   * about this activity with the "material" argument.
   */
  private static AndromoActivity.ParentChecker sThemeHelper = new AndromoActivity.ParentChecker();
  /**
   * -1 means not yet chosen; onCreate replaces it with AppNames.getDefaultIndex, and the share
   * actions pass it to AppNames.getName to build fallback text when no track description is
   * available.
   */
  int fallbackResId = -1;
  /**
   * Together with pendingRequestIndex, this remembers a ringtone request while permission dialogs
   * or the system settings screen are open; -1 means nothing is pending. Request codes 1, 2 and 3
   * stand for ringtone types 1, 2 and 4.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestIndex = -1;
  /**
   * Overwritten in onStart from PodcastPreferences.getPlayerType each time the screen becomes
   * visible.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  private int defaultFlags = -536870913;
  private int defaultFlagsMask = -536870913;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * audioServiceBound becomes true only in onServiceConnected. serviceBindRequested covers the gap
   * between bindService and that callback, so onStart and playTrack do not bind twice; onStop
   * resets both.
   */
  private boolean audioServiceBound = false;
  private boolean serviceBindRequested = false;
  private boolean cacheServiceBound;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;
  private boolean blinkVisible = false;
  /**
   * A Handler created with no arguments attaches to the looper of the constructing thread, which
   * is the main thread for an activity, so runnables posted to it may touch dialogs and views.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation captured in onCreate; onPause compares against it to tell a rotation from a
   * real departure.
   */
  private int initialRotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra. It is consumed once,
   * either by the service connection or by refreshList, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  private boolean playFirstOnConnect;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs before onDestroy when the activity
   * is recreated for a configuration change, and cleared at the end of onPause; onDestroy and
   * onUserLeaveHint skip stopping playback while it is set.
   */
  private boolean configChangeInProgress;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Last text shown in the track title view. It is kept even when the view is missing so that
   * onSaveInstanceState can store it and onCreate can show it again.
   */
  private String statusText;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private Playlist playlist;
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True when the refresh animation was asked for before the options menu existed;
   * onCreateOptionsMenu starts the animation once the refresh item is found. The value is saved
   * across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists the
   * manager can expand.
   */
  private boolean needRefreshAction;
  private int toolbarColor;
  private PlaylistLoader playlistLoader;
  private PlaylistCacheTask cacheTask;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the running service, and get() returns the service
      // instance or null.
      audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      audioServiceBound = true;
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is the same playlist replaces ours, so the list and
        // the service share one object and its current index. An empty or missing service playlist
        // receives ours instead. A different non-empty playlist in the service is left in place.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        // A track requested by the launching intent wins over playFirstOnConnect; the early return
        // skips the play-first step, and both flags are cleared so neither fires again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnConnect = false;
          return;
        }
        if (playFirstOnConnect)
        {
          playTrack(0);
          playFirstOnConnect = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      audioServiceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      cacheServiceBound = true;
      // selectCache runs before mergeAndDelete, so the second call works against the cache file
      // just selected.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio132571_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The loader reference is dropped along with the cache service it depends on.
      playlistLoader = null;
    }
  };
  /**
   * INVISIBLE keeps the layout space, so the time text blinks without shifting its neighbours.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each run flips the time text between visible and invisible. It shows the state held in
      // blinkVisible and then negates the flag, so successive runs alternate.
      if (currentTimeView != null)
      {
        int visibility;
        if (blinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        Audio132571.this.blinkVisible = (!Audio132571.this.blinkVisible);
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    // Polls the service for its position and reposts itself every 1000 ms only while the service
    // reports playing, so updates stop by themselves on pause or stop.
    @Override
    public final void run()
    {
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int position = audioService.getCurrentPosition();
      // -1 means the service has no position; the time text then reads "0:00" instead of a
      // formatted value.
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTime(Audio132571.this, TimeFormatter.format(position));
      }
      else
      {
        seekBar.setProgress(position);
        setCurrentTime(Audio132571.this, "0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(Audio132571.this.progressUpdater, 1000L);
      }
    }
  };
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  
  /**
   * Builds the "listening to" sentence used for sharing. A title gets a parenthesised detail list:
   * artist, album and year joined by ", ", beginning with whichever is present. For example, title
   * "Boom" with artist "X" and year "2016" gives "Boom (X, 2016)", and album "Y" alone gives "Boom
   * (Y)". Shareable items append their uri after a space. With no title, the uri alone is used,
   * and a null item yields an empty description.
   */
  private String buildTrackDescription(AudioItem audioItem)
  {
    String description = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (audioItem.isShareable()) {
          description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          description = title;
        }
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          description = audioItem.uri;
        }
      }
    }
    // The description is always wrapped in the listening_to format string, even when it is empty.
    return getString(R.string.listening_to, new Object[] { description });
  }
  
  /**
   * Second step of the ringtone flow, run after write-settings access is confirmed. Without
   * storage permission it either shows a rationale dialog or requests the permission directly, and
   * the outcome arrives in onRequestPermissionsResult. With permission it maps request code 3 to
   * ringtone type 4 and sets the sound at once.
   */
  private void checkPermissionAndSetRingtone(int requestType, int itemIndex)
  {
    pendingRequestCode = requestType;
    pendingRequestIndex = itemIndex;
    // Storage permission is needed first.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE. The Cancel button shares this listener, so it
            // falls to the default branch and clears the pending request.
            case -1: 
              // Uses the stored pendingRequestCode as the permission request code so that
              // onRequestPermissionsResult can tell which sound type was asked for.
              ActivityCompat.requestPermissions(Audio132571.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default: 
              pendingRequestCode = -1;
              pendingRequestIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    switch (requestType)
    {
    case 1: 
      setAsRingtone(itemIndex, 1);
      break;
    case 2: 
      setAsRingtone(itemIndex, 2);
      break;
    case 3: 
      setAsRingtone(itemIndex, 4);
      break;
    default: 
      break;
    }
    // Reached only when permission was already granted, so no callback needs the pending values
    // any more.
    pendingRequestCode = -1;
    pendingRequestIndex = -1;
  }
  
  /**
   * False when the cache service is unbound or the name is null or empty; otherwise checks whether
   * a file exists at the path the cache service builds for that name.
   */
  private static boolean fileExists(Audio132571 activity, String filename)
  {
    boolean result = false;
    if ((activity.audioCacheService != null) && (filename != null) && (filename.length() > 0)) {
      result = new File(activity.audioCacheService.getFilePath(filename)).exists();
    }
    return result;
  }
  
  /**
   * True for a non-null uri that differs from the last stream whose metadata fetch failed.
   * onPrepareDialog uses it to avoid refetching a stream that just failed and shows empty info for
   * it instead.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing an age limit in
   * milliseconds; onCreate passes 86400000 (24 × 60 × 60 × 1000, one day). The answer comes back
   * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.action.LOAD", null, this, Audio132571_PlaylistManager.class);
    loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132571_playlist.json");
    loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  
  /**
   * First step of the ringtone flow on devices where the app may not yet change system settings.
   * On OK it opens the system screen for this package with request code 50, and onActivityResult
   * resumes the request if access was then granted.
   */
  private void requestWriteSettingsAndSet(int requestType, int itemIndex)
  {
    pendingRequestCode = requestType;
    pendingRequestIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
          startActivityForResult(settingsIntent, 50);
          return;
        default: 
          pendingRequestCode = -1;
          pendingRequestIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
      }
    });
  }
  
  /**
   * Static so that inner runnables and receivers can call it with the activity. The view is looked
   * up lazily and cached; if the layout has no such view, the call does nothing.
   */
  private static void setCurrentTime(Audio132571 activity, String timeString)
  {
    if (activity.currentTimeView == null) {
      activity.currentTimeView = ((TextView)activity.findViewById(R.id.time_current));
    }
    if (activity.currentTimeView != null) {
      activity.currentTimeView.setText(timeString);
    }
  }
  
  /**
   * Fills the fields that onPrepareDialog shows in the track info dialog. With real stream info,
   * the title gains the current song after two line separators, and the shoutcast text lists
   * status, current/unique listeners, peak, maximum and bitrate, one per line. Artist, album and
   * year are always emptied, so the dialog hides those rows.
   */
  private static void setTrackInfoFields(Audio132571 activity, AudioItem audioItem, TrackInfo2 trackInfo)
  {
    String shoutcastText;
    // The comparison with TrackInfo2.empty() is by reference, so only that exact instance counts
    // as "no info".
    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (trackInfo.getSongTitle().length() > 0) {
        activity.trackInfoTitle = (audioItem.title + separator + separator + trackInfo.getSongTitle());
      } else {
        activity.trackInfoTitle = audioItem.title;
      }
      shoutcastText = activity.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) }) + separator + activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners) }) + separator + activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners) }) + separator + activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate) });
    }
    else
    {
      activity.trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    activity.trackInfoShoutcast = shoutcastText;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = audioItem.description;
  }
  
  /**
   * ringtoneType is 1 (ringtone), 2 (notification) or 4 (alarm). External storage must be mounted,
   * live streams are refused, and a ringtone needs telephony.
   */
  private void setAsRingtone(int itemIndex, int ringtoneType)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem;
        // An out-of-range index yields null, which leads to the could-not-get-item toast below.
        if (playlist.isValidIndex(itemIndex)) {
          audioItem = playlist.getItem(itemIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The file copy and system setting happen in SetRingtoneService; its RINGTONE_SET or
          // ERROR broadcast goes to SetRingtoneReceiver.
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
  }
  
  private void setCurrentTitle(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Applies the mode to the service and the playlist and stores its enum name in the shared
   * preferences that getRepeatMode reads first. commit writes synchronously, so the next read sees
   * it. One Toast is reused, so repeated taps replace the message rather than queueing several. A
   * null or empty announcement, as from the options menu, shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((announcement != null) && (announcement.length() > 0))
    {
      if (toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(announcement);
        this.toast.show();
      }
    }
  }
  
  /**
   * Hands a newly loaded or expanded playlist to the service without losing the track it is on. If
   * the service's playlist differs from the activity's but is the same playlist as the new one,
   * its current index is kept only when it still points at the service's current item; otherwise
   * the item is searched in the new list, first as an item and then by uri. For example, a track
   * at index 3 that moved to 5 is found at 5. The service's playback position is copied across. A
   * different service playlist causes an early return with nothing changed.
   */
  private static void updateServicePlaylist(Audio132571 activity, Playlist newPlaylist)
  {
    if ((activity.audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist servicePlaylist = activity.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.prepare();
      if (!servicePlaylist.matches(activity.playlist))
      {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())))
        {
          AudioItem serviceTrack = activity.audioService.getCurrentItem();
          if (serviceTrack != null)
          {
            index = newPlaylist.indexOf(serviceTrack);
            if (index == -1) {
              index = newPlaylist.indexOfUri(serviceTrack.uri);
            }
          }
          else
          {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playbackPosition = activity.audioService.getPlaybackPosition();
    }
    activity.audioService.setPlaylist(newPlaylist);
    activity.audioService.playerType = 1;
  }
  
  /**
   * Evaluates to "soundboard_event"; the callers here ignore the value.
   */
  private static String getAnalyticsEvent()
  {
    return "Soundboard".toLowerCase() + "_event";
  }
  
  /**
   * Puts a playlist descriptor carrying this screen's id, modes and class name into the manager as
   * its current playlist, then asks the manager to fill it from the four resource arrays and save
   * the result. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * arrives.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio132571_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio132571/playlist_589630_617121_132571";
    playlistExpander.source = Playlist.PlaylistSource.MANUAL;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.className = getClass().getName();
    Audio132571_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio132571_track_files);
    expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio132571_track_titles);
    expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio132571_track_descriptions);
    expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio132571_track_types);
    expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132571_playlist.json");
    expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }
  
  /**
   * Before API 23 there is no runtime grant for writing system settings, so access is assumed.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
   * IllegalArgumentException; for example, request code 3 would throw, so callers convert it to 4
   * first.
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
  
  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A device is treated as having telephony
   * unless the manager exists and reports that type, so a null manager counts as telephony.
   */
  private boolean hasTelephony()
  {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    if ((tm != null) && (tm.getPhoneType() == 0)) {
      result = false;
    }
    return result;
  }
  
  /**
   * The stored preference comes first, with OFF's name as the default when none is stored; valueOf
   * throws IllegalArgumentException if the stored text is not a RepeatMode name. The playlist and
   * then the service are consulted only when no mode was obtained.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * mode starts as SEQUENTIAL and is never null, so the fallback branch does not run and
   * SEQUENTIAL is returned every time.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * so onCreateOptionsMenu can start the animation later.
   */
  private void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * The playlist reaches the manager through its static current-playlist slot, which must be set
   * before the service starts so that it writes this playlist to the JSON file.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.action.SAVE", null, this, Audio132571_PlaylistManager.class);
    saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio132571_playlist.json");
    Audio132571_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  /**
   * Marks the chosen index in the playlist before giving the playlist to the service, then starts
   * the service's play action for that index. Nothing is played without a bound service or an
   * adapter item, although the index is still set. The started service is then bound with flag 1,
   * Context.BIND_AUTO_CREATE, if not yet bound. Clearing trackTitleView makes the next
   * setCurrentTitle look the view up again.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioItem selectedItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = adapter.getItem(trackIndex);
    }
    if ((selectedItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      trackTitleView = null;
      if (!audioServiceBound)
      {
        serviceBindRequested = true;
        bindService(playIntent, this.audioConnection, 1);
      }
    }
  }
  
  /**
   * True only when the service's playlist is the same playlist as this screen's; the prev/next
   * buttons and AudioServiceReceiver depend on this check.
   */
  private boolean isPlayingPlaylist() {
    boolean playing = false;
    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
      playing = true;
    }
    return playing;
  }
  
  /**
   * Creates the adapter on the first call and swaps the playlist into it on later calls, then
   * scrolls to the row saved by saveListIndex. If a service is present, it also carries out any
   * pending auto-play.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio132571));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int topIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(topIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean matchingSource = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on a different playlist, so a paused
        // track of this playlist is not replaced. For example, with autoPlayTrack 2 and the
        // service paused on this list, nothing plays, but the request is still cleared.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!matchingSource))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!playFirstOnConnect) {
          return;
        }
        boolean matchingSource = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!matchingSource))) {
          playTrack(0);
        }
      }
      Audio132571.this.playFirstOnConnect = false;
    }
  }
  
  /**
   * Saves the first fully visible row in the activity's private preferences. -1, meaning no row is
   * fully visible (for example an empty list), is stored as 0.
   */
  private void saveListIndex()
  {
    if (layoutManager != null)
    {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == -1) {
        topIndex = 0;
      }
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", topIndex);
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Completion path for the metadata tasks. The task and pending item are cleared at once so
   * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted to the
   * main-thread handler, where it dismisses the progress dialog (id 3), fills the info fields,
   * resets the scroll and shows the info dialog (id 2).
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          Audio132571.setTrackInfoFields(Audio132571.this, item, info);
          Audio132571.this.trackInfoScrollY = 0;
          Audio132571.this.showingTrackInfo = true;
          Audio132571.this.showDialog(2);
          Audio132571.this.isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * The same listener handles OK and Cancel, so it must branch on the button value; back-press or
   * outside-touch cancellation goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  @Override
  public final void onItemClick(int trackIndex)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio132571");
  }
  
  /**
   * Each menu entry uses the group id for the action and the item id for the track index;
   * onContextItemSelected decodes both. The ringtone entry needs telephony as well as its flag.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int selectedItem)
  {
    if ((playlist != null) && (playlist.isValidIndex(selectedItem)))
    {
      AudioItem item = playlist.getItem(selectedItem);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio132571_activity_title);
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
  
  /**
   * Delegates to the shared static helper with the "material" argument.
   */
  @Override
  protected boolean isParentReachable()
  {
    return sThemeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used for the write settings screen
    if (requestCode == 50)
    {
      // Write access granted in the settings screen moves the pending request on to the
      // storage-permission step; denial drops it.
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
          checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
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
   * Dispatches the player control buttons by view id; each action needs the bound service or the
   * playlist and otherwise does nothing or shows a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays the playlist's current index, or 0 without a playlist, and tags the request with
        // player type 1.
        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
        startService(playIntent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio132571");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist, the service moves to the previous track. Otherwise
      // only the playlist's index moves and the list is redrawn to show the new selection, without
      // starting playback.
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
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
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
        return;
      }
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      getString(R.string.audio_shuffle_is_off);
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap moves the mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
      // announcing the new mode in a toast.
      Playlist.RepeatMode rep = getRepeatMode();
      switch (rep) {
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

  /**
   * Decodes context-menu choices: the item id is a track index and the group id picks the action.
   * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 downloads and then plays, 12 queues
   * a download, 13 cancels one, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
   * cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // -1 is the id of menu items not tied to a track, so they go to the superclass.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem itemInfo = playlist.getItem(index);
        if (itemInfo != null)
        {
          itemInfo.type.isLiveStream();
          pendingTrackItem = itemInfo;
          // onPrepareDialog for id 3 reads pendingTrackItem to start the fetch, so it must be set
          // before showDialog.
          showDialog(3);
        }
      }
      return true;
    }
    // Every known group returns true, even when a precondition fails and nothing happens, so the
    // selection is never passed on.
    switch (groupId)
    {
    case 1: 
      // Write-settings access is checked first; without it the request goes through the system
      // settings screen before the storage-permission step.
      if (ringtoneEnabled)
      {
        if (canWriteSettings()) {
          checkPermissionAndSetRingtone(1, index);
        } else {
          requestWriteSettingsAndSet(1, index);
        }
        return true;
      }
      return true;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          checkPermissionAndSetRingtone(2, index);
        } else {
          requestWriteSettingsAndSet(2, index);
        }
        return true;
      }
      return true;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          checkPermissionAndSetRingtone(3, index);
        } else {
          requestWriteSettingsAndSet(3, index);
        }
        return true;
      }
      return true;
    case 4: 
      if (shareEnabled)
      {
        Intent intent = null;
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            String text = buildTrackDescription(audioItem);
            // Falls back to a listening-to sentence built from AppNames.getName when the
            // description is empty.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppNames.getName(this, fallbackResId) }) : text;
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
      return true;
    // For a remote, non-live item, the play request is wrapped in a PendingIntent and handed to
    // the cache service, which can start playback after the download. The play intent carries the
    // track index, playlist id, manager action prefix, optional title, and a second PendingIntent
    // for reloading the playlist file.
    case 11: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          // A fresh request code from RequestCodes.next() keeps this PendingIntent from matching
          // the reload PendingIntent or earlier ones, since PendingIntents with the same code and
          // equal intents are shared.
          int requestCode = RequestCodes.next();
          Playlist localPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
          if (localPlaylist != null) {
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio132571_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
          }
          Intent loadIntent = Audio132571_PlaylistManager.createLoadIntent(this, "Audio132571_playlist.json");
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          // A null PendingIntent leaves nothing to give the cache service, so the user is told and
          // no download starts.
          if (pendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          if (audioCacheService != null)
          {
            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
          }
          else
          {
            // Without a bound cache service, the same download-then-play request is sent as a
            // started-service intent with AUTOPLAY true.
            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(cacheIntent);
          }
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio132571");
          return true;
        }
      }
      return true;
    case 12: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
        {
          // Bound service: queue directly. Unbound: send a DOWNLOAD intent with AUTOPLAY false.
          if (audioCacheService != null)
          {
            audioCacheService.queueDownload(audioItem.uri);
            return true;
          }
          Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
          cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
          startService(cacheIntent);
          return true;
        }
      }
      return true;
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          audioCacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      return true;
    case 14: 
    case 15: 
      playTrack(index);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio132571");
      return true;
    case 16: 
      // Pause acts only when the service plays this playlist and the chosen row is its current
      // track; any other row does nothing.
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
      {
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      return true;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
      {
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      return true;
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean handled = false;
        // For the current track the service seeks to 0 and the cached progress is reset; for
        // another track only the cached progress is reset. The list is redrawn only if one of
        // these happened.
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
        {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
          }
          handled = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.getUri(index), 0);
          handled = true;
        }
        if (handled)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      return true;
    case 19: 
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(audioItem.uri);
            return true;
          }
          Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
          startService(cacheIntent);
          return true;
        }
      }
      return true;
    default: 
      return super.onContextItemSelected(item);
    }
  }
  
  /**
   * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
   * extra, and then obtains the playlist in one of three ways. If the manager is idle, an
   * expandable playlist is loaded from its saved file and any other playlist is built from
   * resources at once. If the manager is busy, the screen waits for its broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio132571_activity_title);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.fallbackResId == -1) {
      this.fallbackResId = AppNames.getDefaultIndex(this);
    }
    // True when the track info dialog was open or a metadata fetch was running before recreation;
    // either case lowers the load age limit to 0.
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = this.showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setCurrentTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = this.getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstOnConnect = false;
    // While the manager is loading or expanding, starting another request is skipped;
    // PlaylistManagerReceiver will deliver that result instead.
    if (!Audio132571_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio132571_track_types, R.array.Audio132571_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable playlists are built synchronously from the four resource arrays, so the
        // list can be shown without waiting for a broadcast.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio132571/playlist_589630_617121_132571";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio132571_track_files, R.array.Audio132571_track_titles, R.array.Audio132571_track_descriptions, R.array.Audio132571_track_types);
        resourceExpander.source = Playlist.PlaylistSource.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshList();
      }
    }
    else
    {
      // With no saved state the flags were never restored, so they are recomputed from the
      // resource arrays.
      if (savedInstanceState == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio132571_track_types, R.array.Audio132571_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }
      if (Audio132571_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys change media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    // Stored so that onPause can compare rotations; it stays -1 if no display is returned.
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      this.initialRotation = display.getRotation();
    }
  }
  
  /**
   * Id 2 is the track info dialog and id 3 the progress dialog shown during a metadata fetch. Its
   * content is filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // OK and cancel both clear the flag so that a later recreation does not reopen the
          // dialog.
          Audio132571.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio132571.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog result = new ProgressDialog(this);
      result.setMessage(getString(R.string.getting_track_info));
      result.setIndeterminate(true);
      result.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the background fetch and forgets the item, so
          // showTrackInfo is not reached for it and removeDialog makes the next request build a
          // fresh dialog.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return result;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Inflates the options menu, keeping the share item only when it is enabled and the refresh item
   * only when the playlist is expandable. 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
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
      // Starts an animation requested before the refresh item existed; startRefreshAnimation
      // clears the deferred flag once the item is present.
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Leaving the screen for good stops playback, but a recreation for a configuration change
    // keeps it running.
    if ((audioService != null) && (!configChangeInProgress) && (audioService.isPlaying())) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Handles the options menu. Items left unhandled go to the superclass, whose answer is returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll position is saved first so that refreshList can restore it when the expanded
      // playlist arrives.
      saveListIndex();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Refresh", "Audio132571");
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
    {
      String message = "";
      // While the service is active, the share text is its now-playing text (skipped when it
      // equals the no_track placeholder) plus the uri of a shareable current item. Otherwise the
      // playlist's current item is described, and empty text falls back to the app-name sentence.
      if ((audioService != null) && (audioService.isActive()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          message = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem itemInfo = audioService.getCurrentItem();
        if ((itemInfo != null) && (itemInfo.isShareable()))
        {
          if (message.length() > 0) {
            message = message + " ";
          }
          message = message + itemInfo.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        message = buildTrackDescription(playlist.getCurrentItem());
      }
      String shareText = message.length() == 0 ? getString(R.string.listening_to, new Object[] { AppNames.getName(this, fallbackResId) }) : message;
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(sendIntent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off: 
    {
      // Both shuffle items return not handled, so the superclass receives them.
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      handled = false;
      break;
    }
    case R.id.shuffle_mode_on: 
    {
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
      handled = false;
      break;
    }
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // If playback is running and the rotation matches the one recorded in onCreate, the pause is
    // not a rotation, so playback stops; a rotated screen keeps playing through recreation.
    if ((audioService != null) && (audioService.isPlaying()))
    {
      WindowManager wm = (WindowManager)getSystemService("window");
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
        int rotation = display.getRotation();
        if (initialRotation == rotation) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }
    saveListIndex();
    // Cleared here so that a later onUserLeaveHint or onDestroy, outside a configuration change,
    // stops playback again.
    this.configChangeInProgress = false;
  }
  
  /**
   * For id 2 it fills the info dialog from the trackInfo fields. For id 3 it starts the metadata
   * fetch for pendingTrackItem, choosing the stream task, the asset task or the plain stream task
   * by item type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // VISIBLE shows a row and GONE removes it with its space. Each section is shown
      // only when its text is non-empty.
      if ((this.showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty or null title shows the track_has_no_title text instead.
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after layout, when the description's height is
            // known; scrolling earlier would be clamped against an unmeasured view.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the scroll position once the dialog has been laid out
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio132571.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
      }
      return;
    }
    if (id != 3) {
      return;
    }
    // With no item to fetch, the progress dialog is removed through a posted runnable, which runs
    // after this preparation finishes rather than during it.
    final AudioItem item = this.pendingTrackItem;
    if (item == null)
    {
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
      return;
    }
    if (item.type.isLiveStream())
    {
      // Streams are fetched with StreamInfoTask2 unless their uri is the last one that failed, in
      // which case empty info is shown right away. A failure records the uri in lastBadHtml and
      // still shows the dialog with empty info.
      if (isNewBadHtml(item.uri))
      {
        pendingTrackItem = item;
        StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo2 info)
          {
            showTrackInfo(item, info);
          }
          
          @Override
          public final void onError(String url, int errorCode)
          {
            lastBadHtml = item.uri;
            showTrackInfo(item, TrackInfo2.empty());
          }
        });
        this.trackInfoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      showTrackInfo(item, TrackInfo2.empty());
      return;
    }
    pendingTrackItem = item;
    // Non-stream items report through Audio132571TrackInfoListener, which is given this activity
    // and the item.
    TrackInfoListener callback = new Audio132571TrackInfoListener(this, item);
    if (item.isAsset())
    {
      AssetInfoTask assetTask = new AssetInfoTask(callback);
      trackInfoTask = assetTask;
      try
      {
        String uri = item.uri;
        String folder = playlist != null ? playlist.folder : null;
        // Joins a non-empty playlist folder and the uri with "/". For example, folder "sfx" and
        // uri "a.mp3" give "sfx/a.mp3"; a null or empty folder leaves "a.mp3".
        String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
        return;
      }
      catch (IOException e)
      {
        // If the asset cannot be opened, the fetch is abandoned and the info dialog is shown with
        // only the item's own title and description.
        e.printStackTrace();
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
          handler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(3);
              Audio132571.setTrackInfoFields(Audio132571.this, item, null);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          });
        }
        return;
      }
    }
    // Any other item is read as a stream by uri.
    StreamInfoTask streamTask = new StreamInfoTask(callback);
    trackInfoTask = streamTask;
    streamTask.execute(new String[] { item.uri });
  }
  
  /**
   * Checks the repeat submenu entry that matches the current mode; OFF is the default when the
   * mode is neither ONE_TRACK nor ALL_TRACKS.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem submenuItem = subMenu.findItem(id);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 become ringtone types 1, 2 and 4. The track index comes from
    // pendingRequestIndex because the callback does not carry it. Denied or empty results drop the
    // request without a message.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingRequestIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingRequestIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingRequestIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared for every request code, so a later result cannot reuse a stale index.
    this.pendingRequestCode = -1;
    this.pendingRequestIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists depend on the manager, so other playlists need nothing on restart.
    if (!playlistExpandable) {
      return;
    }
    AdManager.refresh();
    // The manager's last recorded status decides the action: EXPANDED re-runs the expansion, SAVED
    // reloads with the one-day age limit, and any other status does nothing.
    PlaylistStatus status = Audio132571_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED)
    {
      expandPlaylist();
      return;
    }
    if (status == PlaylistStatus.SAVED)
    {
      loadPlaylist(86400000L);
      return;
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Runs before onDestroy during a configuration change, which is what lets onDestroy tell a
    // rotation from a real exit.
    this.configChangeInProgress = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the keys that onCreate reads back. The scroll offset is taken from the open info dialog
   * only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlayerType(this);
    // Binds to SoundboardService with flag 1, Context.BIND_AUTO_CREATE. The connection callback
    // then merges playlists and handles auto-play.
    if ((!this.audioServiceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent bindIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
      bindIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(bindIntent, this.audioConnection, 1);
    }
    Object filter;
    // Each receiver is registered only if it is not already present, and onStop unregisters it and
    // sets it back to null, so registrations do not stack.
    if (this.audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      ((IntentFilter)filter).addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, (IntentFilter)filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      ((IntentFilter)filter).addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, (IntentFilter)filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_LOADED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_SAVED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      ((IntentFilter)filter).addAction("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.ERROR");
      ((IntentFilter)filter).addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, (IntentFilter)filter);
      }
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is written back to its file on every stop, unless the manager is
    // already saving or expanding.
    if ((this.playlistExpandable) && (!Audio132571_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding resets both flags so that the next onStart binds again.
    if (this.audioServiceBound)
    {
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped, so lookups after restart go through findViewById again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int primaryColor)
  {
    // A color of -1 is skipped, keeping the previous toolbarColor.
    if (color == -1) {
      return;
    }
    this.toolbarColor = color;
  }
  
  @Override
  protected void onUserLeaveHint()
  {
    // Called when the user leaves by their own action, such as pressing Home. Playback stops then,
    // except during a configuration change.
    if ((audioService != null) && (!configChangeInProgress) && (audioService.isPlaying())) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Background pass that reconciles each playlist entry's cache record with the files on disk and
   * the service's playback state, and returns whether any record changed. The activity field must
   * be assigned before execute, since doInBackground dereferences it.
   */
  final class PlaylistCacheTask
    extends AsyncTask
  {
    Audio132571 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // Saved or downloaded entries are kept as saved only when the Wi-Fi check passes and the
        // cached file exists; queued downloads are resumed on any connection.
        boolean isOnline = NetworkState.isWifi();
        boolean ok2Download = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem current = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String toPlayUri = item.uri;
            boolean toPlayIsCurrent = item.isSameAs(current);
            if (activity.audioCacheService.hasItem(toPlayUri))
            {
              CacheItem cacheable = activity.audioCacheService.getCacheItem(toPlayUri);
              // A saved entry whose file is missing, or checked off Wi-Fi, loses its saved flag.
              // An unsaved DOWNLOADED entry becomes saved when the file is there on Wi-Fi, and is
              // reset to NONE otherwise.
              if (cacheable.saved)
              {
                if (!(isOnline && fileExists(activity, cacheable.fileName)))
                {
                  activity.audioCacheService.setItemSaved(toPlayUri, false);
                  changed = true;
                }
              }
              else if (cacheable.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (isOnline && fileExists(activity, cacheable.fileName)) {
                  activity.audioCacheService.setItemSaved(toPlayUri, true);
                } else {
                  activity.audioCacheService.setItemStatus(toPlayUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // Read from the record fetched before the updates above, so a state changed in this
              // pass is not seen until the next run.
              CacheItem.CacheState newCacheState = cacheable.state;
              if ((ok2Download) && (newCacheState == CacheItem.CacheState.QUEUED))
              {
                if ((item.isRemote()) && (!item.type.isLiveStream())) {
                  activity.audioCacheService.queueDownload(item.uri);
                }
              }
              else if (((newCacheState == CacheItem.CacheState.PLAYING) || (newCacheState == CacheItem.CacheState.STREAMING)) && ((!playlistIsCurrent) || (!toPlayIsCurrent)))
              {
                activity.audioCacheService.setItemStatus(toPlayUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current track's record mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused. A stopped service leaves it unchanged.
            if ((playlistIsCurrent) && (toPlayIsCurrent))
            {
              AudioCacheService service;
              CacheItem.CacheState state;
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.STREAMING;
                }
                else
                {
                  service = activity.audioCacheService;
                  state = CacheItem.CacheState.PLAYING;
                }
              }
              else
              {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                service = activity.audioCacheService;
                state = CacheItem.CacheState.PAUSED;
              }
              service.setItemStatus(toPlayUri, state);
              changed = true;
            }
          }
        }
        else
        {
          // Without the audio service, only the saved/downloaded reconciliation runs; playback
          // states are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String toPlayUri = item.uri;
            if (activity.audioCacheService.hasItem(toPlayUri))
            {
              CacheItem cacheable = activity.audioCacheService.getCacheItem(toPlayUri);
              if (cacheable.saved)
              {
                if (isOnline && fileExists(activity, cacheable.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemSaved(toPlayUri, false);
              }
              else
              {
                if (cacheable.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (isOnline && fileExists(activity, cacheable.fileName)) {
                  activity.audioCacheService.setItemSaved(toPlayUri, true);
                } else {
                  activity.audioCacheService.setItemStatus(toPlayUri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changedResult = (Boolean) result;
      // A cancelled task, or a pass that changed nothing, skips the redraw.
      if ((!isCancelled()) && (changedResult) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Reacts to audio service broadcasts only while the service plays this screen's playlist. State
   * changes redraw the list, position changes update the seek bar and time text, and errors show
   * their message in the track title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(intentAction))
      {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(intentAction))
      {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(Audio132571.this, TimeFormatter.format(seekPosition));
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
        return;
      }
      // The condition reduces to the action being ERROR; TRACK_CHANGED falls through with no
      // effect.
      if ((!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(intentAction)) && ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(intentAction)))
      {
        String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setCurrentTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Applies results from the playlist manager: a loaded or expanded playlist becomes this screen's
   * playlist, keeps the current repeat and shuffle modes, is synced to the service and redraws the
   * list. A load that finds nothing triggers an expansion.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean playlistIsFromService = false;
      if ("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Checked before the playlist field is replaced, so the comparison uses the playlist the
        // screen held until now.
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          playlistIsFromService = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio132571_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(Audio132571.this, playlist);
          refreshList();
          // Only a loaded playlist is saved here; expansion already asked the manager to save
          // after expanding.
          savePlaylist();
          if (playlistIsFromService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
          playlistIsFromService = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio132571_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(Audio132571.this, playlist);
          refreshList();
          if (playlistIsFromService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        // The refresh animation ends whether or not a playlist came back.
        stopRefreshAnimation();
        return;
      }
      if ((!"com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException if the status text is not a PlaylistStatus
          // name. Only ERROR_EXPANDING has an effect, stopping the refresh animation.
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
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
    }
  }
  
}
