/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and lets the user play them,
 * set one as a ringtone, notification or alarm sound, share it, cache it or view its track info.
 * Playback runs in a bound AudioService: onStart binds it and registers three local broadcast
 * receivers, onStop unbinds and unregisters them, and the service's broadcasts update the list,
 * seek bar and status text. The playlist is either built at once from string-array resources or,
 * when it is expandable, loaded or expanded by Audio320850_PlaylistManager, whose broadcasts
 * replace the playlist field and hand it to the service. Ringtone requests go through the
 * write-settings and storage permission steps, keeping the chosen menu group and row in pending
 * fields until a result arrives. Track info is fetched by a background task behind progress dialog
 * 3 and shown in dialog 2, whose contents survive recreation through the saved instance state.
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

public class Audio320850 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstStart = true;
  /**
   * Shared by all instances of this screen; isParentReachable asks it, with the "material"
   * argument, whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set when the playback connection attaches and cleared in onDestroy; nearly every use checks it
   * for null because the service may not be bound yet.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared only by cacheServiceConnection.
   */
  private boolean cacheServiceBound;
  /**
   * Null until the cache service connects; the download, queue and delete actions in
   * onContextItemSelected fall back to sending intents to AudioCacheService while it is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and cleared in onStop so a sync does not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once by onCreateDialog for dialog 2, then reused by onPrepareDialog and
   * onSaveInstanceState to reach the dialog's child views.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog; read from the scroll view in
   * onSaveInstanceState and reapplied after the description text is filled in.
   */
  int trackInfoScrollY;
  /**
   * These strings are the content of dialog 2: showTrackInfo fills them, onPrepareDialog copies
   * them into the views, and they round-trip through the saved state so the dialog can be rebuilt
   * after recreation. A null or empty string hides its whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
   * "GettingTrackInfo" so onCreate knows a fetch was under way, and showTrackInfo, onDestroy and
   * the progress dialog's cancel clear it.
   */
  AudioItem trackInfoItem;
  /**
   * Running info task, kept so that cancelling the progress dialog and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose info query failed; while a stream's uri equals it, dialog 3
   * skips the query and shows empty info. Declared volatile so a write made on any thread is seen
   * by later reads.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expanding by the playlist manager; it chooses between the
   * load path and the direct build in onCreate, and gates saving in onStop and reloading in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, setupRecyclerView or the service connection plays track 0 once both the playlist and
   * the service exist, then clears it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for a
   * configuration change, and reset in onPause; onDestroy and onUserLeaveHint stop playback only
   * while it is false.
   */
  private boolean activityRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu, or null before the menu exists or when no refresh is
   * offered.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was requested before the menu item existed, so
   * onCreateOptionsMenu starts it later; saved under "StartProgressWhenActionReady".
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 should be visible; its OK button and cancel clear it, and onPrepareDialog
   * fills nothing while it is false.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown by this screen; replaced whenever the playlist manager reports a loaded or
   * expanded list, and null until one exists on the expandable path.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  /**
   * Found lazily on the first position broadcast and dropped in onStop.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  /**
   * Last status message, kept so it can be saved and shown again after recreation.
   */
  private String statusText;
  /**
   * Stays -1 until onCreate fills it from AppNames.getDefaultIndex; the share text falls back to
   * the app name it selects.
   */
  int appNameId = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1 when nothing
   * is pending; it is also used as the permission request code.
   */
  private int pendingRingtoneType = -1;
  /**
   * Playlist row that waits together with pendingRingtoneType, or -1; both are cleared together
   * after every denial, cancel or permission result.
   */
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int invalidPosition = -536870913;
  private int invalidIndex = -536870913;
  /**
   * serviceBound reflects an attached connection, while serviceBindRequested blocks a second
   * bindService call between the request and the connection; onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which context menu entries are offered and whether a picked entry is acted
   * on; sharing starts disabled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = false;
  private boolean showShareAction = false;
  private boolean blinkVisible = false;
  /**
   * Created together with the activity on the main thread, so runnables posted to it run on the UI
   * thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation recorded in onCreate; onPause compares the current rotation against it to tell a
   * rotation apart from leaving the screen.
   */
  private int displayRotation = -1;
  /**
   * Track to play once ready, taken from the launch intent's "AutoPlayTrack" extra; -1 means none,
   * and it is reset to -1 after use.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Connection for the playback service that onStart and playTrackAt bind; it reconciles this
   * screen's playlist with the one the service holds.
   */
  private ServiceConnection playbackServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // A null service from serviceRef is handled by the check below, leaving serviceBound true
      // but nothing reconciled.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      Audio320850.this.serviceBound = true;
      // Nothing is reconciled until both this screen's playlist and the service exist; any pending
      // auto play then waits for setupRecyclerView.
      if ((playlist == null) || (audioService == null)) {
        return;
      }
      Playlist activePlaylist = audioService.getPlaylist();
      // A service with no list, or an empty one, takes this screen's list without starting
      // playback.
      if ((activePlaylist == null) || (activePlaylist.size() == 0))
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
      }
      else if (playlist.isSamePlaylist(activePlaylist))
      {
        // When the service already holds the same list, this screen adopts the service's instance
        // so the current index and play state shown here match what is playing, and the adapter is
        // pointed at it.
        playlist = activePlaylist;
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(activePlaylist);
        }
      }
      // A track requested by the launch intent takes priority over the plain auto play of track 0;
      // both requests are cleared so each runs only once.
      if (autoPlayTrackIndex >= 0)
      {
        playTrackAt(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        playTrackAt(0);
        autoPlayPending = false;
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio320850.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // Selects the shared "audio_cache.dat" store first, then passes this screen's own cache file
      // name to mergeAndDelete.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      Audio320850.this.cacheServiceBound = true;
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio320850_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio320850.this.cacheServiceBound = false;
      // The loader is dropped together with the cache service.
      playlistLoader = null;
    }
  };
  /**
   * Alternates the time view between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
   * space, so nearby views do not move. The flag flips after it is applied, so a first run with
   * the flag false hides the view.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView == null) {
        return;
      }
      if (blinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      } else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }
      blinkVisible = (!blinkVisible);
    }
  });
  /**
   * Updates the seek bar and time text from the service, reposting itself every 1000 ms only while
   * the service is playing, so it stops by itself after pause or stop.
   */
  private Runnable progressRunnable = new Runnable()
  {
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
      // The code treats -1 as no position: the bar receives -1 and the time text shows 0:00.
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
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    }
  };
  
  /**
   * Builds the share text for one item: the title followed by artist, album and year in
   * parentheses, joined by ", " in that order with empty parts skipped, plus the uri for remote
   * items. For title "Beat", artist "Ann", no album and year "2001" it gives "Beat (Ann, 2001)";
   * with album "Mix" and no artist it gives "Beat (Mix, 2001)". Every result is wrapped in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one detail exists, so a bare title stays as it
        // is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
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
            // Year alone gives, for example, "Beat (2001)".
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
        if (item.isRemote()) {
          // Remote items get a space and their uri appended after the title.
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        // Without a title the uri becomes the whole text; with neither, the listening_to string is
        // filled with an empty text.
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }
  
  /**
   * Sets the item as a sound if external storage write permission is held, otherwise asks for it.
   * The menu group (1, 2 or 3) doubles as the permission request code, so
   * onRequestPermissionsResult can map it back to sound type 1, 2 or 4 for pendingItemIndex. The
   * pending fields are stored first because the permission answer arrives later, in a separate
   * callback.
   */
  private void requestPermissionAndSetRingtone(int menuGroup, int position)
  {
    pendingRingtoneType = menuGroup;
    pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, a confirm dialog explains the request first; OK
      // asks for the permission and any other answer drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE, the OK button of showConfirmDialog; Cancel
            // shares this listener and lands in the default branch.
            case -1: 
              ActivityCompat.requestPermissions(Audio320850.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
              break;
            default: 
              pendingRingtoneType = -1;
              pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, menuGroup);
    }
    else
    {
      // Already granted: group 3 maps to sound type 4, the alarm case in getSoundTypeLabel.
      switch (menuGroup)
      {
      case 1: 
        setItemAsSound(position, 1);
        break;
      case 2: 
        setItemAsSound(position, 2);
        break;
      case 3: 
        setItemAsSound(position, 4);
      }
      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
   * allowed file age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
   * PLAYLIST_NOT_LOADED broadcasts registered for that manager.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.action.LOAD", null, this, Audio320850_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio320850_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Called when an info task finishes, or directly with TrackInfo2.empty(). It clears the pending
   * fetch state, then on the UI thread closes progress dialog 3, fills the dialog fields and opens
   * dialog 2. Artist, album and year are set empty, so only the title, the server stats and the
   * description can appear.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String infoText;
          // TrackInfo2.empty() is compared by reference, and it means no server data. The
          // title is then the item title alone and the server section stays hidden.
          if ((info == null) || (info == TrackInfo2.empty()))
          {
            trackInfoTitle = item.title;
            infoText = "";
          }
          else
          {
            // With server data, the stream's song title goes two line breaks below the item title,
            // and the stats text lists status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate on separate lines.
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + sep + sep + info.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            infoText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + sep + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + sep + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + sep + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          trackInfoShoutcast = infoText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The new dialog opens at its top rather than at an offset saved for an earlier track.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies the mode to the service and to the playlist, then stores its enum name under
   * REPEAT_MODE, where getRepeatMode reads it back with valueOf. A non-empty message is shown
   * through one reused Toast, whose text is replaced on each call.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((infoMessage != null) && (infoMessage.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(infoMessage);
        toast.show();
      }
    }
  }
  
  /**
   * OK and Cancel share one click listener, so callers tell them apart by the which argument; back
   * presses and taps outside reach the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }
  
  /**
   * False when the cache service is not connected or the name is null or empty; otherwise checks
   * whether a file exists at the path the cache service gives for that name.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * True when the uri is non-null and differs from the last uri whose stream info query failed.
   */
  private boolean hasNewBadHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }
  
  /**
   * From API 23, setting a system sound needs write-settings access, which is granted on a system
   * settings screen rather than in a runtime dialog. OK opens MANAGE_WRITE_SETTINGS for this
   * package with request code 50, and onActivityResult then resumes with the stored group and row.
   */
  private void requestWriteSettingsPermission(int menuGroup, int position)
  {
    pendingRingtoneType = menuGroup;
    pendingItemIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog1, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
          startActivityForResult(intent, 50);
          break;
        default: 
          pendingRingtoneType = -1;
          pendingItemIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog1)
      {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the current track when the service already plays this list.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing is done without a service or a new list.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist activePlaylist = audioService.getPlaylist();
    if (activePlaylist != null)
    {
      Playlist.prepare();
      // When the service's list matches this screen's current list, the index search is skipped
      // and only the playback position is carried over.
      if (!activePlaylist.matches(playlist))
      {
        // The service holds some other list: it is left alone and this list is not handed over.
        if (!activePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        int index = activePlaylist.getCurrentIndex();
        // The service list's own index is used only if its item is the one the service is playing;
        // otherwise the playing item is looked up in the new list, first as an item and then by
        // uri.
        if ((index == -1) || (!AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(currentItem.uri);
            }
          }
          else
          {
            index = -1;
          }
        }
        // An index that is not valid in the new list, such as -1 when the track was not found,
        // leaves the new list's current index unchanged.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      // The service's playback position is copied into the new list before that list replaces the
      // service's list.
      newPlaylist.playbackPosition = audioService.getPlaybackPosition();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 1;
  }
  
  /**
   * Keeps the text for the saved state and shows it in the track title view, which is looked up
   * lazily because onStop and playTrackAt clear it.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Moves the playlist cursor to the position, then asks the service to play it with a start
   * intent carrying TRACK_INDEX. The cursor moves even when nothing is played because the adapter
   * item or the service is missing. The same intent binds the service if the connection is not up
   * yet; flag 1 is Context.BIND_AUTO_CREATE.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView is found in onCreate and must be non-null here.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if ((item == null) || (audioService == null)) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.playerType = 1;
    audioService.setAutoPlay(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
    startService(intent);
    // Cleared so the next setStatusText looks the view up again.
    trackTitleView = null;
    if (!serviceBound)
    {
      serviceBindRequested = true;
      bindService(intent, playbackServiceConnection, 1);
    }
  }
  
  /**
   * Checks, in order, for mounted external storage, a playlist, a valid item, an item that is not
   * a live stream and, for ringtones only, a telephony device; each failure shows a toast and
   * returns. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
   * type (1 ringtone, 2 notification, 4 alarm).
   */
  private void setItemAsSound(int position, int soundType)
  {
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeLabel(soundType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    if (selectedItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (selectedItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeLabel(soundType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (soundType == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", selectedItem);
    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }
  
  /**
   * Maps sound type 1, 2 or 4 to its label; any other value, including the menu group 3, throws
   * IllegalArgumentException, so callers must pass the sound type and not the menu group.
   */
  private String getSoundTypeLabel(int position)
  {
    int id = -1;
    switch (position)
    {
    case 1: 
      id = R.string.ringtone;
      break;
    case 2: 
      id = R.string.notification_sound;
      break;
    case 4: 
      id = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + position);
    }
    return getString(id);
  }
  
  /**
   * Lowercases the fixed name, giving "soundboard_event".
   */
  private static String getEventName()
  {
    return "Soundboard".toLowerCase() + "_event";
  }
  
  /**
   * Gives the playlist manager a fresh playlist with the same id, source and modes that onCreate
   * uses, together with the four track resource arrays, and asks it to expand and then save the
   * result. PLAYLIST_EXPANDED, or an ERROR whose status is ERROR_EXPANDING, stops the refresh
   * animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320850_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio320850/playlist_589630_617121_320850";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    // The playlist travels through a static field of the manager, not through the intent, so it
    // has to be set before startService.
    Audio320850_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320850_track_files);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320850_track_titles);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320850_track_descriptions);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320850_track_types);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio320850_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Shows the current playlist, creating the adapter on first use and otherwise swapping the list
   * into it, then scrolls to the row saved by saveListIndex. If the service is ready, it also runs
   * any pending auto play request.
   */
  private void setupRecyclerView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320850);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist == null) || (audioService == null)) {
      return;
    }
    boolean playingSamePlaylist;
    if (autoPlayTrackIndex >= 0)
    {
      playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      // Plays only when the service is stopped, or paused on another list, so a track paused in
      // this list is not restarted from here.
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingSamePlaylist)))
      {
        playTrackAt(autoPlayTrackIndex);
      }
      // Cleared even when nothing was started, so the request is not tried again.
      autoPlayTrackIndex = -1;
    }
    else
    {
      if (!autoPlayPending) {
        return;
      }
      playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingSamePlaylist)))
      {
        playTrackAt(0);
      }
    }
    autoPlayPending = false;
  }
  
  /**
   * The stored value is written by setRepeatMode, and the OFF default means a missing value reads
   * as OFF; the later fallbacks run only when getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Returns SEQUENTIAL, which the playlist builders and the manager receiver copy into each
   * playlist.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row in the activity's private preferences;
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
   * saved as 0.
   */
  private void saveListIndex()
  {
    if (layoutManager == null) {
      return;
    }
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences == null) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", listIndex);
    editor.commit();
  }
  
  /**
   * Looks the time view up lazily and ignores the text if the layout has no such view.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * True only when the service exists and isSamePlaylist recognises its list as this screen's
   * list; prev, next and AudioServiceReceiver use this to decide whether the service or this
   * screen owns the current position.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 no special access is needed, so the result is true; from API 23 on,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23)
    {
      canWrite = false;
      if (Settings.System.canWrite(this)) {
        canWrite = true;
      }
    }
    return canWrite;
  }
  
  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without voice telephony returns
   * false; a missing manager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * Expands the refresh action view when the menu item exists; otherwise records the request in
   * refreshAnimating so onCreateOptionsMenu starts it once the item is created.
   */
  private void startRefreshAnimation()
  {
    boolean animationNeeded = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      animationNeeded = false;
    }
    refreshAnimating = animationNeeded;
  }
  
  /**
   * Collapses the action view if there is one and clears the pending flag in every case, so a
   * later menu rebuild does not restart it.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }
  
  /**
   * Passes the current playlist to the manager through its static field and asks it to write the
   * JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.action.SAVE", null, this, Audio320850_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio320850_playlist.json");
    Audio320850_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio320850");
  }
  
  /**
   * Builds the long-press menu for one row. Each entry's group id selects the action (1 ringtone,
   * 2 notification, 3 alarm, 4 share) and its item id is the row position, which
   * onContextItemSelected reads back. The ringtone entry also requires a telephony device.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((ringtoneEnabled) && (hasTelephony())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio320850_activity_title);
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
  
  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * access is granted now, the stored request continues into the storage permission step;
   * otherwise it is dropped. The result code is not consulted; canWriteSettings decides instead.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
          requestPermissionAndSetRingtone(pendingRingtoneType, pendingItemIndex);
        }
      }
      else
      {
        pendingRingtoneType = -1;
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
  
  @Override
  public void onClick(View view)
  {
    // Only the view id matters; a null view is ignored.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands this screen's list to the service and plays its current index, or index 0
        // when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int playlistPosition = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlistPosition);
        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio320850");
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
      // If the service plays this list, it moves to the previous track itself; otherwise only the
      // local cursor moves and the list is redrawn to show the new current row.
      if (isPlayingThisPlaylist())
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
      // Next follows the same rule as previous: the service advances its own list, otherwise the
      // local cursor moves with a MANUAL advance reason.
      if (isPlayingThisPlaylist())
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
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        getString(R.string.audio_shuffle_is_on);
      } else {
        getString(R.string.audio_shuffle_is_off);
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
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
  
  /**
   * Handles the row context menu and the cache and playback actions, keyed by group id; most
   * handled groups return true even when their checks stop the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id carries the row position, as set in onCreateItemContextMenu; -1 means no row and
    // is passed to the superclass.
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Group 6 shows the track info dialog
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          item.type.isLiveStream();
          trackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 first make sure write-settings access is present, then go on to the storage
    // permission step; they return true even when the work goes on in a dialog.
    switch (groupId)
    {
    case 1: 
      if (ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          requestPermissionAndSetRingtone(1, position);
          return true;
        }
        requestWriteSettingsPermission(1, position);
        return true;
      }
      break;
    case 2: 
      if (notificationSoundEnabled)
      {
        if (canWriteSettings())
        {
          requestPermissionAndSetRingtone(2, position);
          return true;
        }
        requestWriteSettingsPermission(2, position);
        return true;
      }
      break;
    case 3: 
      if (alarmSoundEnabled)
      {
        if (canWriteSettings())
        {
          requestPermissionAndSetRingtone(3, position);
          return true;
        }
        requestWriteSettingsPermission(3, position);
        return true;
      }
      break;
    // Share sends the buildNowPlayingText message as a plain text ACTION_SEND intent, or shows an
    // error toast when there is no playlist or item.
    case 4: 
      if (shareEnabled)
      {
        Intent intent = null;
        if (playlist == null)
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
          AudioItem item = playlist.getItem(position);
          if (item != null)
          {
            String message = buildNowPlayingText(item);
            if (message.length() == 0) {
              message = getString(R.string.listening_to, new Object[] { AppNames.getName(this, appNameId) });
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", message);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    // Groups 11-19 handle caching and playback of single tracks
    case 11: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
        {
          // Case 11 downloads the item and then plays it. The play intent for AudioService carries
          // the track index, playlist id, manager prefix, title and a second PendingIntent that
          // reloads the playlist file, and is handed to the cache service as the autoplay intent.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio320850_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
          }
          Intent loadIntent = Audio320850_PlaylistManager.createLoadIntent(this, "Audio320850_playlist.json");
          playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          // Each PendingIntent gets a fresh request code from RequestCodes.next(), so intents that
          // differ only in their extras are kept apart instead of being merged.
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // Without a connected cache service, the same request goes out as a DOWNLOAD intent with
          // AUTOPLAY set to true.
          if (audioCacheService != null)
          {
            audioCacheService.download(item.uri, false, true, pendingIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(downloadIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Play", "Audio320850");
        }
      }
      break;
    // Case 12 only queues the download; its fallback intent has AUTOPLAY set to false.
    case 12: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.queueDownload(item.uri);
          }
          else
          {
            Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
            downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;
    // Case 13 cancels a download and needs the connected cache service; it has no intent fallback.
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          audioCacheService.cancelDownload(item.uri);
        }
      }
      break;
    // Cases 14 and 15 both play the row.
    case 14: 
    case 15: 
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio320850");
      break;
    // Pause (16) and stop (17) act only when the row is the current track of the list the service
    // is playing, so they never affect playback of another list.
    case 16: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    // Case 18 restarts from the beginning: for the playing row it seeks to 0 and also resets the
    // cached progress; for any other row it only resets the cached progress, which needs the cache
    // service. The list is redrawn when anything changed.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean refreshListAdapter = false;
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
          }
          refreshListAdapter = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.getUri(position), 0);
          refreshListAdapter = true;
        }
        if (refreshListAdapter)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Case 19 deletes the cached copy, either directly or through a DELETE intent when the cache
    // service is not connected.
    case 19: 
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(item.uri);
          }
          else
          {
            Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
            startService(deleteIntent);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Sets up the list view, restores the dialog and refresh state, reads any auto play request, and
   * then either starts loading the playlist or builds it directly.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio320850_activity_title);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // appNameId may already be set; only the -1 default is replaced.
    if (appNameId == -1) {
      appNameId = AppNames.getDefaultIndex(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the track info dialog state and the refresh flags; a restored trackInfoItem means a
    // fetch was under way when the previous instance was torn down.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      } else {
        gettingTrackInfo = false;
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
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent activityIntent = getIntent();
    if (activityIntent != null)
    {
      // -1 when the launch intent carries no auto play request.
      autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
      activityIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is already loading or expanding, no new request is made and the list is
    // left to PlaylistManagerReceiver; otherwise this screen chooses between loading and building.
    if (!Audio320850_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio320850_track_types, R.array.Audio320850_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // maxAge is 0 while track info is shown or pending, and otherwise 86,400,000 ms, which is
        // 24 hours.
        loadPlaylist((showingTrackInfo) || (gettingTrackInfo) ? 0L : 86400000L);
      }
      else
      {
        // A list that needs no expanding is built at once from the four string-array resources,
        // with the same id that expandPlaylist uses, and shown without a manager round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio320850/playlist_589630_617121_320850";
        builder = builder.withResources(this, R.array.Audio320850_track_files, R.array.Audio320850_track_titles, R.array.Audio320850_track_descriptions, R.array.Audio320850_track_types);
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        setupRecyclerView();
      }
    }
    else
    {
      // After recreation the restored flags are kept; a fresh start works out expandability again
      // so the menu can offer refresh.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio320850_track_types, R.array.Audio320850_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio320850_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys control media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }
  
  /**
   * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info is
   * fetched. Both are managed dialogs, so onPrepareDialog refreshes them each time they are shown,
   * and removeDialog(3) makes dialog 3 be rebuilt on its next showing.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
      // children.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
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
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog cancels the fetch and forgets the item, so the fetch is
          // not restarted after recreation.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * The share item is removed unless showShareAction is set, in which case it is shown with action
   * flag 2, MenuItem.SHOW_AS_ACTION_ALWAYS. Refresh is kept only while needRefreshAction is set,
   * and an animation requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(2);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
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
      if (refreshAnimating) {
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
  
  /**
   * Playback is stopped when the activity goes away for good, but not when it is being recreated
   * for a configuration change, which activityRetained marks.
   */
  @Override
  protected void onDestroy()
  {
    if ((audioService != null) && (!activityRetained) && (audioService.isPlaying())) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
    // cancel(true) means the task's onPostExecute is not run, so no result reaches this destroyed
    // instance.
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
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // Refresh saves the scroll row first so setupRecyclerView can return to it once the expanded
      // list arrives.
      saveListIndex();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Refresh", "Audio320850");
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share: 
      String message = "";
      // Share prefers the service's now-playing text, skipping the no_track placeholder, and adds
      // the uri of a remote current item; without an active service it describes the playlist's
      // current item. If both give nothing, the text names the app.
      if ((audioService != null) && (audioService.isActive()))
      {
        String trackName = audioService.getNowPlayingText();
        if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
          message = getString(R.string.listening_to, new Object[] { trackName });
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (message.length() > 0) {
            message = message + " ";
          }
          message = message + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        message = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (message.length() == 0) {
        message = getString(R.string.listening_to, new Object[] { AppNames.getName(this, appNameId) });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", message);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
    case R.id.shuffle_mode_on: 
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    if ((audioService != null) && (audioService.isPlaying()))
    {
      Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
      if (display != null)
      {
        int rotation = display.getRotation();
        // Stop playback unless the pause comes from a rotation
        if (displayRotation == rotation) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
    }
    // Saves the scroll row and clears activityRetained; onRetainCustomNonConfigurationInstance
    // sets it again if a configuration change follows.
    saveListIndex();
    activityRetained = false;
  }
  
  /**
   * Dialog 2 shows each optional section (heading, divider and text) only when its field is
   * non-empty, and uses GONE otherwise so no blank space is left. Dialog 3 starts the fetch
   * for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Nothing is filled unless showTrackInfo, or the restored state, marked the dialog as
      // showing.
      if (!showingTrackInfo) {
        return;
      }
      if (trackInfoView == null) {
        return;
      }
      TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (tv != null) {
        // An empty title shows the track_has_no_title text instead.
        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null)
        {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null)
        {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null)
        {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null)
        {
          tv.setText(trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (tv != null)
        {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);
          // The saved offset is applied in a posted runnable, after the current pass, once the new
          // text is in place.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 without an item has nothing to fetch, so it removes itself through a posted call
      // rather than during preparation.
      final AudioItem item = trackInfoItem;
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
      // Live streams query their server through StreamInfoTask2 unless their uri is the one that
      // failed last, in which case empty info is shown at once.
      if (item.type.isLiveStream())
      {
        if (hasNewBadHtml(item.uri))
        {
          trackInfoItem = item;
          StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener()
          {
            @Override
            public final void onTrackInfo(TrackInfo2 info)
            {
              showTrackInfo(item, info);
            }

            @Override
            public void onError(String url, int errorCode)
            {
              // Only -3 and -1 keep the url, so that stream is not queried again.
              if (errorCode == -3 || errorCode == -1)
              {
                lastBadHtml = url;
              }
            }
          };
          StreamInfoTask2 task = new StreamInfoTask2(listener);
          trackInfoTask = task;
          task.execute(new String[] { item.uri });
          return;
        }
        showTrackInfo(item, TrackInfo2.empty());
        return;
      }
      trackInfoItem = item;
      TrackInfoListener listener = new Audio320850TrackInfoListener(this, item);
      // Bundled assets are read through a file descriptor opened under the playlist folder: folder
      // "sfx" and file "a.mp3" give "sfx/a.mp3", while a null or empty folder uses the file name
      // alone.
      if (item.isAsset())
      {
        AssetInfoTask task = new AssetInfoTask(listener);
        trackInfoTask = task;
        try
        {
          String filename = item.uri;
          String folder = playlist != null ? playlist.folder : null;
          String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + filename : filename;
          task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          return;
        }
        catch (IOException e)
        {
          // If the asset cannot be opened, the fetch state is cleared and empty info is shown
          // through the handler.
          e.printStackTrace();
          trackInfoTask = null;
          trackInfoItem = null;
          if (handler != null) {
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                showTrackInfo(item, TrackInfo2.empty());
              }
            });
          }
          return;
        }
      }
      // Any other item is queried with StreamInfoTask on its uri, using the same listener.
      StreamInfoTask task = new StreamInfoTask(listener);
      trackInfoTask = task;
      task.execute(new String[] { item.uri });
    }
  }
  
  /**
   * Checks the repeat submenu item that matches the stored mode; any mode other than ALL_TRACKS or
   * ONE_TRACK checks the Off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int subMenuItemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ALL_TRACKS: 
          subMenuItemId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK: 
          subMenuItemId = R.id.repeat_mode_single;
          break;
        default: 
          break;
        }
        MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
        if (subMenuItem != null) {
          subMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1 to 3 are the menu groups passed by requestPermissionAndSetRingtone and map to
   * sound types 1, 2 and 4. A denied or empty result sets nothing, and the pending request is
   * cleared in every case, including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingItemIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingItemIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsSound(pendingItemIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }
  
  /**
   * When the screen comes back from the background, an expandable list is refreshed: an EXPANDED
   * status runs the expansion again and SAVED reloads the file with a 24 hour maximum age, while
   * other statuses leave the list as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio320850_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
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
    // Marks that this instance is being handed over for recreation, which keeps onDestroy from
    // stopping playback.
    activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the dialog content and refresh flags under the keys onCreate reads back, so both sides
   * must use identical keys, including "LastBad7Html". The scroll offset is read from the dialog
   * view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle state)
  {
    super.onSaveInstanceState(state);
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }
  
  /**
   * Binds to the soundboard service with player type 1 unless a bind is already up or requested;
   * playbackServiceConnection then reconciles the playlists.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(intent, playbackServiceConnection, 1);
    }
    // Each receiver is registered only if absent; onStop unregisters and nulls them, so each start
    // registers each receiver once.
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }
  
  /**
   * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds,
   * unregisters the receivers and drops cached views; onStart reverses the binding and
   * registration.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio320850_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      // Both bind flags are cleared so the next onStart binds again.
      unbindService(playbackServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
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
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatch, int color)
  {
    // -1 means no swatch, which keeps the previous toolbar color.
    if (swatch != -1) {
      toolbarColor = swatch;
    }
  }
  
  /**
   * Called when the user leaves the screen, for example with Home; playback stops unless the
   * activity is being retained.
   */
  @Override
  protected void onUserLeaveHint()
  {
    if ((audioService != null) && (!activityRetained) && (audioService.isPlaying())) {
      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced: true when the service has no list or holds the one
        // this screen was showing, so the service is moved onto the new instance afterwards.
        boolean serviceUsesThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through a static current playlist, and the stored
        // repeat and shuffle modes override whatever that list carries.
        Playlist loadedPlaylist = Audio320850_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecyclerView();
          // A loaded list is written back to the file at once.
          savePlaylist();
          if (serviceUsesThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When loading fails, the list is built by expansion instead.
        expandPlaylist();
        return;
      }
      if ("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean serviceUsesThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio320850_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecyclerView();
          if (serviceUsesThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        // The animation stops whether or not an expanded list was available.
        stopRefreshAnimation();
        return;
      }
      if ((!"com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the refresh
        // animation, since only expansion starts it.
        String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts from a service playing another list are ignored, so this screen's list and seek
      // bar follow only its own playback.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
        // A state change can alter the play state of any row, so the whole list is redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar == null) {
          seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null)
        {
          // The position defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if ((!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) && ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)))
      {
        // Only an error changes the status text; track changes and now-playing text changes are
        // not acted on.
        String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist's items in line with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio320850 activity;
    
    /**
     * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute knows
     * whether to redraw. The loops check isCancelled on each item so a cancel from onStop ends
     * them early.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean hasChanged = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        // A saved file counts as valid only on Wi-Fi, and queued downloads are retried only while
        // a connection exists.
        boolean allowDownload = NetworkState.isWifi();
        boolean allowStream = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() is used as the current item so no item
          // here matches it.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String fileUri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(fileUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                // Saved items whose file is gone, or that are seen while not on Wi-Fi, are marked
                // unsaved.
                if (cacheItem.saved)
                {
                  if (!((allowDownload) && (activity.cachedFileExists(cacheItem.fileName))))
                  {
                    activity.audioCacheService.setItemSaved(fileUri, false);
                    hasChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An unsaved but downloaded item becomes saved when its file exists and Wi-Fi is
                  // on, and is otherwise reset to NONE; either way the list has changed.
                  if ((allowDownload) && (activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemSaved(fileUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                  }
                  hasChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // A queued item is queued again while connected, if it is still cacheable and not
                // a live stream.
                if ((allowStream) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrentItem)))
                {
                  // A row still marked playing or streaming that is not the service's current
                  // track is set to STOPPED.
                  activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                  hasChanged = true;
                }
              }
              // The current track's entry follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped player leaves it as it was.
              if ((playingThisPlaylist) && (isCurrentItem)) {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PLAYING);
                  }
                  hasChanged = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.PAUSED);
                  hasChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service only the saved and downloaded checks run, and play states
          // are left as they are.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String fileUri = item.uri;
              if (activity.audioCacheService.hasItem(fileUri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                if (cacheItem.saved)
                {
                  if ((allowDownload) && (activity.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(fileUri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((allowDownload) && (activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemSaved(fileUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                  }
                }
                hasChanged = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(hasChanged);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean hasChanged = (Boolean)result;
      // A cancelled task or an unchanged cache leaves the list as it is.
      if ((!isCancelled()) && (hasChanged.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
