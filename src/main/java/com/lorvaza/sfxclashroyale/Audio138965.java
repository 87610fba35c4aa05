/*
 * An Android activity that lists a fixed set of sound tracks, plays them through a bound audio
 * service, and lets a track be set as ringtone, notification or alarm sound, shared, cached or
 * inspected. On creation the playlist is either built straight from resource arrays or requested
 * from a playlist manager service, whose load, expand and error results come back as local
 * broadcasts and replace the shared playlist field. onStart binds the audio service and registers
 * the broadcast receivers, and onStop unbinds and unregisters them; until the bind completes, most
 * playback actions are skipped because audioService is null. Taps and context-menu picks become
 * intents sent to the audio, cache or ringtone services. Permission handling for sound assignment
 * is a chain across dialogs, the system settings screen and permission results, held together by
 * the pending type and index fields.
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

/**
 * Acts as its own click listener for the player buttons, and receives row clicks and context-menu
 * building calls from PlaylistAdapter.
 */
public class Audio138965 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Set in onServiceConnected and cleared only in onDestroy; almost every playback path checks it
   * for null and does nothing while the bind is still pending.
   */
  private AudioService audioService;
  /**
   * Filled when the cache service connects. When it is null, the cache actions in
   * onContextItemSelected start AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop. onStop uses it to decide
   * whether unbindService is needed.
   */
  private boolean serviceBound = false;
  /**
   * Set before bindService is called, so onStart and playTrack do not start a second bind while
   * the first is still connecting; onStop clears it.
   */
  private boolean serviceStarted = false;
  private boolean cacheServiceBound;
  /**
   * -1 means not yet chosen; onCreate replaces it with AppNames' default index, which is used for
   * the fallback share text.
   */
  int listeningToFormatId = -1;
  /**
   * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
   * onContextItemSelected acts on; sharing is off by default.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  private boolean shareMenuEnabled = false;
  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a permission
   * dialog, the write-settings screen or a permission result; -1 in both means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private Toast toast = null;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * The refresh menu item whose expanded action view shows expand progress. It is null when the
   * menu has not been created yet or has no refresh entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when progress was requested before the menu item existed; onCreateOptionsMenu then
   * expands the item once it is found.
   */
  private boolean progressShowing;
  /**
   * Decides whether the refresh entry stays in the options menu. It is set for expandable
   * playlists and survives recreation through instance state.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;

  /**
   * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the service
   * are ready; onCreate resets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy in a
   * configuration change, so onDestroy does not stop playback; onPause clears it for ordinary
   * pauses.
   */
  private boolean exitingApp;
  private PlaylistLoader playlistTask;

  private int lastRotationFlag = -536870913;
  private int lastRotationValue = -536870913;

  // Other instance variables
  int trackInfoScrollY;
  /**
   * Text fields shown by the track info dialog (id 2). They are filled by showTrackInfo or by the
   * metadata listener in onPrepareDialog, and round-trip through instance state so the dialog can
   * be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is in progress. A non-null value restored in onCreate marks that info
   * is still needed, and onPrepareDialog for id 3 reads it to start the lookup.
   */
  AudioItem pendingInfoItem;
  private View trackInfoView;
  /**
   * The running info lookup task, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask infoLoadTask;
  /**
   * URL of the last stream whose info lookup failed with code -3 or -1; isNewStatus returns false
   * for it, so that stream is shown without a new query. It is volatile so a write made on another
   * thread is visible to readers.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog should be on screen. The dialog's OK and cancel clear it, and
   * it is saved across recreation so onCreate can decide on the playlist load age.
   */
  boolean showingTrackInfo;
  private CacheSyncTask cacheSyncTask;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Elapsed-time label, looked up lazily from the layout and shared by the position receiver,
   * progressUpdater and titleBlinker.
   */
  private TextView currentTimeView;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cached status view. playTrack and onStop null it so the next setStatusText looks it up again
   * in the current layout.
   */
  private TextView trackTitleView;
  private String statusText;
  private SeekBar seekBar;
  private int toolbarColor;

  /**
   * Shared by all instances and used by isParentReachable to decide whether the up button can go
   * to a parent screen.
   */
  private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();  // for handling up button
  private static boolean trackInfoShowing = true;

  /**
   * Returns the analytics event name for this activity type.
   *
   * @return the event name.
   */
  private static String getEventName()
  {
    // Lowercasing this fixed name gives "soundboard_event".
    String appName = "Soundboard";
    return appName.toLowerCase() + "_event";
  }

  /**
   * Runs the storage-permission step for type 1, 2 or 3 at the given list position, after the
   * write-settings step has passed. If storage writing is already granted, the sound is set at
   * once and the pending state is cleared. Otherwise the system request is made with the type as
   * request code, either right away or after a rationale dialog, and onRequestPermissionsResult
   * finishes the job. A type outside 1–3 does nothing in the granted branch.
   */
  private void requestSoundPermission(int type, int index)
  {
    // Stored first so the dialog listener and onRequestPermissionsResult can read the choice after
    // this method returns.
    pendingPermissionType = type;
    pendingPermissionIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    {
      switch (type)
      {
        case 1: // ringtone
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2: // notification
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3: // alarm
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Clearing here marks the request as done, so a later settings result cannot replay it.
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      String message = getString(R.string.file_save_permission_request);
      showConfirmDialog(message,
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  switch (which)
                  {
                    case DialogInterface.BUTTON_POSITIVE:
                      // The request code is the pending type, which is how
                      // onRequestPermissionsResult knows which sound kind to set.
                      ActivityCompat.requestPermissions(Audio138965.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Negative and any other button share this branch, which drops the pending
                    // request.
                    default:
                      pendingPermissionType = -1;
                      pendingPermissionIndex = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener()
              {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
                }
              }
      );
    }
    else
    {
      // No rationale is needed, so the system prompt is shown directly; the type is again used as
      // the request code.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio138965_activity_title);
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
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Builds the long-press menu for one row. The group id encodes the action (1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id carries the row position, which
   * onContextItemSelected reads back. An invalid position or a null playlist leaves the menu
   * empty.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      int typeNameId;
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // A ringtone is offered only on devices with a phone radio; setAsSound refuses ringtones
      // without it as well.
      if (ringtoneEnabled && hasTelephony())
      {
        typeNameId = R.string.audio_context_menu_ringtone;
        menu.add(1, position, 0, typeNameId);
      }
      if (notificationEnabled)
      {
        typeNameId = R.string.audio_context_menu_notification_sound;
        menu.add(2, position, 0, typeNameId);
      }
      if (alarmEnabled)
      {
        typeNameId = R.string.audio_context_menu_alarm_sound;
        menu.add(3, position, 0, typeNameId);
      }
      if (shareEnabled)
      {
        typeNameId = R.string.audio_context_menu_share;
        menu.add(4, position, 0, typeNameId);
      }
    }
  }

  /**
   * Finishes a live-stream info lookup. It clears the task state right away, then on the UI
   * handler removes the progress dialog, builds the title and statistics text, and shows the info
   * dialog. For example, an item titled "Song" with a stream song title "Live" gets "Song", two
   * line breaks, then "Live" as its title. If the handler is null, nothing is shown.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    // The info task has finished
    infoLoadTask = null;
    pendingInfoItem = null;

    final Handler handler = this.handler;
    if (handler != null)
    {
      handler.post(
              new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3); // progress
                  // A null result or the TrackInfo2.empty() value, which onPrepareDialog passes
                  // for a stream that failed before, falls to the else branch with a title only
                  // and no statistics.
                  if ((info != null) && (info != TrackInfo2.empty()))
                  {
                    String newline = System.getProperty("line.separator");
                    String title = info.getSongTitle();
                    if (title.length() > 0)
                    {
                      trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    }
                    else
                    {
                      trackInfoTitle = item.title;
                    }
                    StringBuilder builder = new StringBuilder();
                    int statusStringId;
                    // Any non-zero status counts as online, and zero counts as offline.
                    if (info.status != 0)
                    {
                      statusStringId = R.string.metadata_status_online;
                    }
                    else
                    {
                      statusStringId = R.string.metadata_status_offline;
                    }
                    builder.append(getString(statusStringId));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    builder.append(newline);
                    builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = builder.toString();
                  }
                  else
                  {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                  }

                  // Stream lookups carry no artist, album or year, so those sections are blanked
                  // and onPrepareDialog hides them.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  // A new dialog starts at the top; a saved scroll offset is only used when the
                  // dialog is rebuilt after recreation.
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2); // track info
                  isNewStatus(item.uri);
                }
              }
      );
    }
  }

  /**
   * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by the
   * button constant, while a back press or outside tap goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    int titleId = android.R.string.ok;
    int cancelId = android.R.string.cancel;
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(titleId, listener).setNegativeButton(cancelId, listener).setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog confirmDialog = builder.create();
    confirmDialog.show();
  }

  /**
   * Returns false for a null URL or for the URL recorded in lastBadHtml, so a stream that failed
   * before is not queried again.
   */
  private boolean isNewStatus(String status)
  {
    return (status != null) && !status.equals(lastBadHtml);
  }

  /**
   * True only when the cache service is connected, the name is non-empty and a file exists at the
   * path the service maps that name to.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (audioCacheService != null)
            && (fileName != null)
            && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void setStatusText(String text)
  {
    // Kept in a field as well as the view so onSaveInstanceState can restore it after recreation.
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * First step of the sound-assignment chain on devices that need write-settings access. It stores
   * the pending choice and, on OK, opens the system write-settings screen for this package with
   * request code 50, which onActivityResult handles. Cancel, negative or back clears the pending
   * choice.
   */
  private void requestWriteSettingsPermission(int pendingType, int pendingIndex)
  {
    pendingPermissionType = pendingType;
    pendingPermissionIndex = pendingIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
              }
            }
    );
  }

  /**
   * Plays the given row. The playlist's current index is moved even if the service is not bound
   * yet, so the choice is not lost. When both the adapter item and the service exist, the service
   * receives this playlist, player type 1 and autoplay off, and then a play intent with the index.
   * If no bind exists yet, the same intent is used to bind, and onServiceConnected finishes the
   * setup.
   */
  private void playTrack(int index)
  {
    Playlist pl = playlist;
    if (pl != null)
    {
      pl.setCurrentIndex(index);
    }

    // Reads the item through the adapter rather than the playlist, so an index the adapter cannot
    // resolve plays nothing.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Forces setStatusText to find the title view again after playback changes.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceStarted = true;
        bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Sets the item at index as the system sound of the given RingtoneManager type by starting
   * SetRingtoneService with the item, the playlist folder and the type. The checks run in order:
   * storage mounted, playlist present, item found, not a live stream, then telephony for
   * ringtones, and each failure shows its own toast. A type other than the three RingtoneManager
   * constants makes getSoundTypeName throw on the live-stream and no-storage paths.
   */
  private void setAsSound(int index, int type)
  {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
    {
      Playlist pl = playlist;
      if (pl != null)
      {
        AudioItem item = pl.isValidIndex(index) ? pl.getItem(index) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", pl.folder);
            intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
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
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value.
   */
  private String getSoundTypeName(int type)
  {
    int name;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        name = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(name);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty shell
   * with the folder-style id and the current repeat and shuffle modes is published through
   * setCurrentPlaylist before the EXPAND intent is sent, and the manager is told to save the
   * result to the JSON file. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
   * handled in PlaylistManagerReceiver, and the refresh progress is shown meanwhile.
   */
  private void expandPlaylist()
  {
    final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio138965_PlaylistManager.class);
    String playlistId = "playlist_589630_617121_138965";
    // The id joins this activity's folder and the fixed playlist id; onCreate builds the same id
    // for the non-expandable path.
    String playlistFolder = "Audio138965/" + playlistId;
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = playlistFolder;
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Playlist playlist = expander.build();
    Audio138965_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138965_track_files);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138965_track_titles);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138965_track_descriptions);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138965_track_types);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138965_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Shows the current playlist. It creates the adapter on the first call and swaps the playlist
   * into it afterwards, then restores the scroll position that saveScrollPosition stored under
   * "listIndex" (0 if absent). It then runs any pending autoplay.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      int layoutId = R.layout.audio_list_row_audio138965;
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      String key = "listIndex";
      int listIndex = prefs.getInt(key, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Autoplay runs only when the service is stopped, or paused on a different playlist. For
    // example, with AutoPlayTrack 4 from the intent and a stopped service, track 4 plays and
    // autoPlayTrack becomes -1. If the service is not bound yet, onServiceConnected does this step
    // instead.
    Playlist pl = playlist;
    if ((pl != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = pl.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean isSamePlaylist = pl.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrack(0);
        }
      }
      else
      {
        // Nothing is pending, so autoPlayPending is left as it is.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Reads the repeat mode from the shared "SoundBoardActivity" preferences, with OFF as the
   * default, so it is the same across screens that use that file. valueOf throws
   * IllegalArgumentException if the stored text is not a constant name. The playlist, service and
   * OFF fallbacks are reached only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      String key = "REPEAT_MODE";
      String defaultValue = Playlist.RepeatMode.OFF.name();
      String value = prefs.getString(key, defaultValue);
      result = Playlist.RepeatMode.valueOf(value);
    }
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        result = audioService.getRepeatMode();
      }
      else
      {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Returns Playlist.ShuffleMode.SEQUENTIAL; no stored shuffle preference is read.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
    if (result == null)
    {
      if (playlist != null)
      {
        result = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        result = audioService.getShuffleMode();
      }
      else
      {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Stores the first fully visible row under "listIndex" so refreshList can scroll back to it.
   * When no row is fully visible, for example with an empty list, the value -1 is stored as 0.
   * commit writes synchronously, so the value is on disk before the pause or refresh that follows.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      int result = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (result == -1)
      {
        result = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          int listIndex = result;
          String key = "listIndex";
          editor.putInt(key, listIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds the same playlist as this screen; receivers and
   * the prev/next buttons use it to decide whether the service or the local list should react.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Applies the repeat mode to the service and the playlist and persists it where getRepeatMode
   * reads it. A single Toast is reused so quick repeated taps replace its text instead of queuing
   * several toasts. A null or empty message, as the options-menu path passes, shows no toast.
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
    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      if ((message != null) && (message.length() > 0))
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
   * Builds the share text for an item. The title is followed by whichever of album, artist and
   * year are non-empty, in brackets and joined by ", ", and remote items get their URI appended.
   * For example, title "Hit", album "A" and artist "B" give "Hit (A, B)". Without a title the URI
   * alone is used, and the label is finally formatted into the listening_to string.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      label = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      if (hasAlbum || hasArtist || hasYear)
      {
        label += " (";
        if (hasAlbum)
        {
          label += album;
          if (hasArtist)
          {
            label += ", " + artist;
          }
          if (hasYear)
          {
            label += ", " + year;
          }
        }
        else if (hasArtist)
        {
          label += artist;
          if (hasYear)
          {
            label += ", " + year;
          }
        }
        else if (hasYear)
        {
          label += year;
        }
        label += ")";
      }
      if (item.isRemote())
      {
        if (label.length() > 0)
        {
          label += " ";
        }
        label += item.uri;
      }
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
    {
      label = item.uri;
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * Adopts the bound audio service. If the service already holds a non-empty playlist with the
   * same identity, its instance replaces ours, so the current index and state shown match the
   * player. If the service has no playlist or an empty one, it receives ours. A different
   * non-empty playlist is left playing. Any autoplay requested before the bind then runs.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      if ((playlist != null) && (audioService != null))
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(currentPlaylist))
          {
            // The service's copy is taken so the list shows the service's current track rather
            // than a stale local index.
            playlist = currentPlaylist;
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoPlay(false);
        }
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending =  false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending =  false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects, it switches to the shared "audio_cache.dat" store and merges
   * in this screen's older cache file, which mergeAndDelete then removes.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      String cacheFilename = "audio_cache.dat";
      audioCacheService.selectCache(cacheFilename);
      String oldName = "Audio138965_cache.dat";
      audioCacheService.mergeAndDelete(oldName);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      playlistTask = null;
    }
  };

  /**
   * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered in
   * onStop.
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

  /**
   * Each run flips the time label's visibility. Since titleVisible starts false, the first run
   * hides the label and the second shows it again.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(
          new Runnable()
          {
            @Override
            public void run()
            {
              if (currentTimeView != null)
              {
                if (titleVisible)
                {
                  currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
              }
            }
          }
          );

  /**
   * Handles audio service broadcasts, but only while the service plays this screen's playlist. A
   * state change redraws all rows, a position change moves the seek bar and time label, and an
   * error shows the service's message as status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar == null)
        {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
          // Missing position extras count as 0, which resets the bar and shows the start time.
          int result = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(result);
          if (currentTimeView == null)
          {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null)
          {
            currentTimeView.setText(TimeFormatter.format(result));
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
        String errorText = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        if (errorText != null)
        {
          setStatusText(errorText);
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

  // Hands the newly loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Callers assign the field playlist before calling, so this checks whether the service's
        // list already matches the new one; if it does, the index search is skipped.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The service's index is reused only when it still points at the item the service is
          // playing. Otherwise the item is looked up in the new list, first as an item and then by
          // URI, and -1 results when it cannot be found.
          if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              currentIndex = newPlaylist.indexOf(audioItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          // An index that was not found or is out of range leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        newPlaylist.playbackPosition = audioService.getPlaybackPosition();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  /**
   * Handles playlist manager results. Loaded and expanded lists become the screen's playlist with
   * the stored repeat and shuffle modes, are synced to the service and are redrawn. A NOT_LOADED
   * result falls back to expanding from resources, and errors stop the refresh progress when
   * expansion failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the field is replaced, so it compares the service's list with the old
        // playlist; a service with no list counts as a match.
        boolean sameService = (audioService != null) && ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio138965_PlaylistManager.getCurrentPlaylist();
        if (list != null)
        {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // The loaded list is saved again through the manager, which also publishes it as the
          // manager's current playlist.
          savePlaylist();
          if (sameService)
          {
            // Hands the new list over even when syncServicePlaylist returned early, as long as the
            // service was on the old list or had none.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      }
      else if ("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean sameService = (audioService != null) && ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) );
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio138965_PlaylistManager.getCurrentPlaylist();
        if (list != null)
        {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // No save here, because the EXPAND request already asked the manager to save after
          // expanding.
          if (sameService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshAction();
      }
      else if ("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that brings cache entries in line with the files on disk, the network and the
   * player. activity must be set before execute, since every step reads through it. The result is
   * a Boolean telling whether any entry changed; onPostExecute then redraws the list unless the
   * task was cancelled. The loops check isCancelled on every item, so onStop's cancel ends a pass
   * early.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio138965 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      Playlist pl = activity.playlist;
      if ((pl != null) && (activity.audioCacheService != null))
      {
        // Network state is sampled once per pass, so a change during the loop takes effect on the
        // next pass.
        boolean connectedToWifi = NetworkState.isWifi();
        boolean connectedToNetwork = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When this playlist is not the one playing, AudioItem.empty() is the comparison item
          // for the current-track check below.
          AudioItem currentTransforming = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int index = 0; (index < count) && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String key = item.uri;
              boolean currentTrack = item.isSameAs(currentTransforming);
              if (activity.audioCacheService.hasItem(key))
              {
                CacheItem cachedItem = activity.audioCacheService.getCacheItem(key);
                // A saved entry stays saved only on Wi-Fi with its file present; otherwise it is
                // marked unsaved.
                if (cachedItem.saved)
                {
                  if (!(connectedToWifi && activity.cachedFileExists(cachedItem.fileName)))
                  {
                    activity.audioCacheService.setItemSaved(key, false);
                    changed = true;
                  }
                }
                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (connectedToWifi && activity.cachedFileExists(cachedItem.fileName))
                  {
                    activity.audioCacheService.setItemSaved(key, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cachedItem.state;
                // Queued entries are handed to the download queue again when any network is up,
                // but only for cacheable, non-live items.
                if (connectedToNetwork && (status == CacheItem.CacheState.QUEUED))
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.queueDownload(item.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING)
                        || (status == CacheItem.CacheState.STREAMING)
                        )
                {
                  if (!currentPlaylist || !currentTrack)
                  {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              } // activity.audioCacheService.hasItem(key)
              // The current track's entry reflects the service state: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped current track keeps its entry state.
              if (currentPlaylist && currentTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              } // currentPlaylist && currentTrack
            } // item != null
          } // foreach item
        } // activity.audioService != null
        else
        {
          // Without a bound service, only the saved and downloaded reconciliation runs. continue
          // skips the change flag for entries that already agree with disk and network.
          int count = activity.playlist.size();
          for (int index = 0; (index < count) && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String key = item.uri;
              if (activity.audioCacheService.hasItem(key))
              {
                CacheItem cachedItem = activity.audioCacheService.getCacheItem(key);
                if (cachedItem.saved)
                {
                  if (connectedToWifi && activity.cachedFileExists(cachedItem.fileName))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(key, false);
                }
                else
                {
                  if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (connectedToWifi && activity.cachedFileExists(cachedItem.fileName))
                  {
                    activity.audioCacheService.setItemSaved(key, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean obj = (Boolean)result;
      if (!isCancelled())
      {
        if (obj && (activity.recyclerView != null))
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
    // now granted, the chain moves on to the storage permission with the stored type and position;
    // otherwise the pending choice is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
        {
          requestSoundPermission(pendingPermissionType, pendingPermissionIndex);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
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
   * Handles the player buttons. Play, pause and stop need the bound service and do nothing without
   * it. Prev and next move only the local list cursor when the service is not playing this
   * playlist, and otherwise ask the service to skip.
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
          // Without a playlist the index sent is 0.
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          // Logs a play event under the fixed category and this screen's name.
          Analytics.logEvent("Soundboard", "Play", "Audio138965");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (!isPlayingThisPlaylist())
        {
          if (playlist != null)
          {
            playlist.previous();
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
        else
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.next)
      {
        if (!isPlayingThisPlaylist())
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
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
        else
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The new shuffle mode is not applied
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        }
        else
        {
          Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new mode.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ALL_TRACKS:
            setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off)
                    );
            break;
          case ONE_TRACK:
            setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs)
                    );
            break;
          case OFF:
            setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song)
                    );
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Runs the action chosen in a row's context menu. The group id selects the action and the item
   * id is the row position. An item id of -1 and unknown groups go to the superclass, and every
   * handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    AudioItem audioItem;
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    switch (group)
    {
      // Sound assignment runs in steps: write-settings access first
      // (requestWriteSettingsPermission), then storage permission (requestSoundPermission), and
      // finally setAsSound.
      case 1:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestSoundPermission(1, itemId);
          }
          else
          {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
              requestSoundPermission(2, itemId);
          }
          else
          {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
              requestSoundPermission(3, itemId);
          }
          else
          {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (shareEnabled)
        {
          Intent sendIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem1 = this.playlist.getItem(itemId);
            if (audioItem1 != null)
            {
              String trackLabel = buildTrackLabel(audioItem1);
              // Fallback text built from the app name for the chosen format index.
              if (trackLabel.length() == 0)
              {
                String formatName = AppNames.getName(this, listeningToFormatId);
                trackLabel = getString(R.string.listening_to, formatName);
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
          if (sendIntent != null)
          {
            startActivity(sendIntent);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio138965");
        break;
      // Pause, stop and rewind act only when the row is the service's current track in this same
      // playlist, so a long-press on another row cannot control the active track.
      case 16:
        if ((audioService != null) && (playlist != null))
        {
          boolean playingIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (playingIt)
          {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null))
        {
          boolean playingIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (playingIt)
          {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean needRefresh = false;
          // Rewinding the playing track seeks to 0 and clears its cached progress. For any other
          // row, only the cached progress is cleared, and only when the cache service is
          // connected.
          boolean playingIt = this.playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (playingIt)
          {
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              String trackId = playlist.getUri(itemId);
              audioCacheService.setItemProgress(trackId, 0);
            }
            needRefresh = true;
          }
          else if (audioCacheService != null)
          {
            String trackId = this.playlist.getUri(itemId);
            audioCacheService.setItemProgress(trackId, 0);
            needRefresh = true;
          }
          if (!needRefresh)
          {
            break;
          }
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            break;
          }
        }
        break;
      // Stores the row for the info lookup and shows the progress dialog; onPrepareDialog for id 3
      // then starts the actual fetch.
      case 6:
        if (playlist != null)
        {
          AudioItem item1 = playlist.getItem(itemId);
          if (item1 != null)
          {
            item1.type.isLiveStream();
            pendingInfoItem = item1;
            showDialog(3);
          }
        }
        break;
      // Download then play. A PendingIntent that plays this row is built, carrying the playlist
      // id, the manager's action prefix, the title and a nested PendingIntent that reloads the
      // playlist file, and it is handed to the cache service to fire once the download ends. Live
      // streams and uncacheable items are skipped.
      case 11:
        if (playlist != null)
        {
          final AudioItem item1 = playlist.getItem(itemId);
          if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
          {
            int index = itemId;
            // The platform ignores extras when matching PendingIntents, so the request code is
            // what distinguishes this play intent from others for the same service.
            int requestCode = RequestCodes.next();
            final Playlist array = playlist;
            String title = item1.title;
            Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            if (array != null)
            {
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", array.id);
            }
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio138965_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
            {
              playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
            }
            Intent loadIntent = Audio138965_PlaylistManager.createLoadIntent(this, "Audio138965_playlist.json");
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent scheduleIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (scheduleIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (audioCacheService != null)
            {
              audioCacheService.download(item1.uri, false, true, scheduleIntent);
            }
            else
            {
              // Without a connected cache service, the download is requested by intent with
              // autoplay on and the same play PendingIntent.
              Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", scheduleIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio138965");
          }
        }
        break;
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem1 = playlist.getItem(itemId);
          if ((audioItem1 != null) && audioItem1.isCacheable() && !audioItem1.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              // Queues the download without any playback afterwards.
              audioCacheService.queueDownload(audioItem1.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem1.uri);
              downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 19:
        if (playlist != null)
        {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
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
   * Sets up the list, restores the dialog, status and refresh state from a saved bundle, and reads
   * an optional AutoPlayTrack index from the starting intent (-1 means none). The playlist then
   * comes from one of three paths: loaded from the manager's saved JSON for expandable lists,
   * built directly from resource arrays, or left to a load or expansion that is already running.
   * Results of the first and third paths arrive through the receivers registered in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean needsInfo;
    Intent startingIntent;

    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    int resId = R.string.Audio138965_activity_title;
    setToolbarTitle(resId);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (listeningToFormatId == -1)
    {
      listeningToFormatId = AppNames.getDefaultIndex(this);
    }

    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needsInfo = showingTrackInfo;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null)
      {
        needsInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      needsInfo = false;
    }
    startingIntent = getIntent();
    if (startingIntent != null)
    {
      int index = startingIntent.getIntExtra("AutoPlayTrack", -1);
      autoPlayTrack = index;
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Starting a new load is skipped while the manager is already busy, so recreation during a
    // load does not send a second request.
    if (!Audio138965_PlaylistManager.isLoadingOrExpanding(this))
    {
      int typeArrayResourceId = R.array.Audio138965_track_types;
      int fileArrayResourceId = R.array.Audio138965_track_files;
      playlistExpandable = Playlist.isExpandable(this, typeArrayResourceId, fileArrayResourceId);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is one day
        loadPlaylistWithMaxAge(!showingTrackInfo && !needsInfo ? 86400000L : 0L);
      }
      else
      {
        String playlistId = "playlist_589630_617121_138965";
        String playlistFolder = "Audio138965/" + playlistId;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistFolder;
        int titleArrayResourceId2 = R.array.Audio138965_track_titles;
        int descriptionArrayResourceId = R.array.Audio138965_track_descriptions;
        // Non-expandable lists are built synchronously from the file, title, description and type
        // arrays, so the list shows without waiting for a broadcast.
        Playlist.PlaylistExpander filledExpander = expander.withResources(this, fileArrayResourceId, titleArrayResourceId2, descriptionArrayResourceId, typeArrayResourceId);
        filledExpander.source = Playlist.PlaylistSource.MANUAL;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.className = getClass().getName();
        playlist = filledExpander.build();
        refreshList();
      }
    }
    else
    {
      // On a fresh start these values are worked out here; after recreation they came from the
      // saved bundle.
      if (savedInstanceState == null)
      {
        int typeArrayResourceId = R.array.Audio138965_track_types;
        int fileArrayResourceId = R.array.Audio138965_track_files;
        playlistExpandable = Playlist.isExpandable(this, typeArrayResourceId, fileArrayResourceId);
        needRefreshAction = playlistExpandable;
      }
      if (Audio138965_PlaylistManager.isExpanding(this))
      {
        updateRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContainer);
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      // Recorded so onPause can tell a rotation from a real pause.
      lastDisplayRotation = display.getRotation();
    }
  }

  /**
   * Creates the managed dialogs. Id 2 inflates the info layout into trackInfoView, which
   * onPrepareDialog fills and onSaveInstanceState reads for its scroll offset; OK or cancel clears
   * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog customDialog;
    switch (id)
    {
      case 2: // track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        int titleStringId = R.string.track_info_dialog_title;
        int positiveId = android.R.string.ok;
        customDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(titleStringId).setView(trackInfoView)
                .setPositiveButton(positiveId, new DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
                    showingTrackInfo = false;
                  }
                }
                ).create();
        break;
      case 3: // getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    if (infoLoadTask != null)
                    {
                      infoLoadTask.cancel(true);
                      infoLoadTask = null;
                      pendingInfoItem = null;
                      // Removing the managed dialog makes the next showDialog(3) create a fresh
                      // one and run onPrepareDialog again.
                      removeDialog(3); // getting track info
                    }
                  }
                }
        );
        customDialog = progressDialog;
        break;
      default:
        customDialog = super.onCreateDialog(id);
        break;
    }

    return customDialog;
  }

  /**
   * Inflates the options menu. The share entry is kept and pinned to the toolbar only when
   * shareMenuEnabled is set, and the refresh entry only when needRefreshAction is set. If progress
   * was requested before this menu existed, the refresh item is expanded now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        int shareIconId = R.drawable.ic_share_black_24dp;
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(shareIconId);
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
      if (progressShowing)
      {
        updateRefreshAction();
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
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adContainer);
  }

  /**
   * Stops playback when the activity is really going away; a configuration change sets exitingApp
   * first, so the music keeps playing across recreation. Any running info lookup is cancelled.
   */
  @Override
  protected void onDestroy()
  {
    if (audioService != null)
    {
      boolean needStop = (!exitingApp && audioService.isPlaying());
      if (needStop)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    if (infoLoadTask != null)
    {
      infoLoadTask.cancel(true);
      infoLoadTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles options-menu picks. Refresh saves the scroll position and re-expands the playlist. The
   * repeat entries need a playlist. Share builds its text from the service's now-playing text and
   * URI while it is active, else from the playlist's current item, else from the generic app name.
   * Picks not handled here, including the shuffle entries, go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Refresh", "Audio138965");
        result = true;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          result = true;
        }
        break;
      case R.id.share:
        String msg = "";
        if (audioService != null && (audioService.isActive())) {
          String label = audioService.getNowPlayingText();
          // The no_track placeholder text does not count as a real label.
          if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, label);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote() ) {
            if (msg.length() > 0) msg += " ";
            msg += item2.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem lastTrack = playlist.getCurrentItem();
            msg = buildTrackLabel(lastTrack);
          }
        }
        if (msg.length() == 0) {
          String formatName = AppNames.getName(this, listeningToFormatId);
          msg = getString(R.string.listening_to, formatName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(shareIntent);

        result = true;
        break;
    }
    if (!result)
    {
      if (super.onOptionsItemSelected(item))
      {
        result = true;
      }
      else
      {
        result = false;
      }
    }
    return result;
  }

  /**
   * Saves the scroll position and clears exitingApp. While playing, a pause with the same display
   * rotation as at creation stops playback.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    if ((audioService != null) && audioService.isPlaying())
    {
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
        int rotation = display.getRotation();
        // Playback keeps going only when the pause comes from a rotation change
        if (lastDisplayRotation == rotation)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
    }
    saveScrollPosition();
    exitingApp = false;
  }

  /**
   * Fills the managed dialogs just before they show. For id 2, each info section (heading, divider
   * and text) is hidden when its text is empty and shown with the text otherwise. For id 3, the
   * info lookup is started in the way that fits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    TextView titleView;
    View artistHeading;
    View artistLine;
    TextView artistView;
    View albumHeading;
    View albumLine;
    TextView albumView;
    View yearHeading;
    View yearLine;
    TextView yearView;
    View acHeading;
    View acLine;
    TextView acView;
    View descriptionHeading;
    View descriptionLine;
    TextView description;
    final ScrollView scrollView;
    super.onPrepareDialog(id, dialog);
    String title;
    if (id == 2) // track info
    {
      // Returns early if the dialog was already dismissed or its view was never inflated.
      if ((!showingTrackInfo) || (trackInfoView == null))
      {
        return;
      }
      // title
      titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleView != null)
      {
        // An empty title falls back to the track_has_no_title string.
        title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
        titleView.setText(title);
      }
      // artist
      artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      artistLine = trackInfoView.findViewById(R.id.artist_line);
      artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
      {
        // Hide if empty
        if (artistHeading != null)
        {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null)
        {
          artistLine.setVisibility(View.GONE);
        }
        if (artistView != null)
        {
          artistView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (artistHeading != null)
        {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null)
        {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistView != null)
        {
          artistView.setText(trackInfoArtist);
          artistView.setVisibility(View.VISIBLE);
        }
      }
      // album
      albumHeading = trackInfoView.findViewById(R.id.album_heading);
      albumLine = trackInfoView.findViewById(R.id.album_line);
      albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
      {
        // Hide if empty
        if (albumHeading != null)
        {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null)
        {
          albumLine.setVisibility(View.GONE);
        }
        if (albumView != null)
        {
          albumView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (albumHeading != null)
        {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null)
        {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumView != null)
        {
          albumView.setText(trackInfoAlbum);
          albumView.setVisibility(View.VISIBLE);
        }
      }
      // year
      yearHeading = trackInfoView.findViewById(R.id.year_heading);
      yearLine = trackInfoView.findViewById(R.id.year_line);
      yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
      {
        // Hide if empty
        if (yearHeading != null)
        {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null)
        {
          yearLine.setVisibility(View.GONE);
        }
        if (yearView != null)
        {
          yearView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (yearHeading != null)
        {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null)
        {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearView != null)
        {
          yearView.setText(trackInfoYear);
          yearView.setVisibility(View.VISIBLE);
        }
      }
      // shoutcast
      acHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      acLine = trackInfoView.findViewById(R.id.shoutcast_line);
      acView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
      {
        // Hide if empty
        if (acHeading != null)
        {
          acHeading.setVisibility(View.GONE);
        }
        if (acLine != null)
        {
          acLine.setVisibility(View.GONE);
        }
        if (acView != null)
        {
          acView.setVisibility(View.GONE);
        }
      }
      else
      {
        if (acHeading != null)
        {
          acHeading.setVisibility(View.VISIBLE);
        }
        if (acLine != null)
        {
          acLine.setVisibility(View.VISIBLE);
        }
        if (acView != null)
        {
          acView.setText(trackInfoShoutcast);
          acView.setVisibility(View.VISIBLE);
        }
      }
      // description
      descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      descriptionLine = trackInfoView.findViewById(R.id.description_line);
      description = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
      {
        // Hide if empty
        if (descriptionHeading != null)
        {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null)
        {
          descriptionLine.setVisibility(View.GONE);
        }
        if (description != null)
        {
          description.setVisibility(View.GONE);
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (description != null)
        {
          description.setText(trackInfoDescription);
          description.setVisibility(View.VISIBLE);
          scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            scrollView.post(
                    new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        // Posted so the scroll happens after the dialog's views are laid out;
                        // scrolling before layout would have no effect.
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    }
            );
          }
        }
      }
    }
    else if (id == 3) // getting track info
    {
      final AudioItem item = pendingInfoItem;
      if (item != null)
      {
        // Live streams are queried through StreamInfoTask2 unless their URL failed before, in
        // which case the dialog is shown at once with TrackInfo2.empty().
        if (item.type.isLiveStream())
        {
          if (isNewStatus(item.uri))
          {
            // Kept set while the task runs so onSaveInstanceState can store the item and
            // recreation can resume the lookup.
            pendingInfoItem = item;
            StreamInfoTask2.DownloadListener streamListener = new StreamInfoTask2.DownloadListener()
            {
              @Override
              public void onTrackInfo(TrackInfo2 info)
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
            StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
            infoLoadTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else
        {
          pendingInfoItem = item;
          // Shared by the asset and remote lookups. It copies whatever fields the result has (all
          // null for a null result), clears the task state and shows the info dialog on the UI
          // handler.
          TrackInfoListener metadataListener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(final TrackInfo info)
            {
                final String trackTitle = (info != null) ? info.title : null;
                final String album = (info != null) ? info.album : null;
                final String artist = (info != null) ? info.artist : null;
                final String year = (info != null) ? info.year : null;
              infoLoadTask = null;
              pendingInfoItem = null;
              if (handler != null)
              {
                handler.post(
                  new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(3); // progress
                      trackInfoTitle = trackTitle;
                      trackInfoAlbum = album;
                      trackInfoArtist = artist;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2); // track info
                    }
                  }
                );
              }
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
            infoLoadTask = assetTask;
            try
            {
              String uri = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              String filePath = uri;
              // Asset paths get the playlist folder as a prefix, so folder "sounds" and uri
              // "a.mp3" open "sounds/a.mp3"; an empty or null folder leaves the uri unchanged.
              if ((folder != null) && (!"".equals(folder)))
              {
                filePath = folder + "/" + uri;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the task state is cleared and the progress dialog
              // removed, so the screen does not wait forever.
              e.printStackTrace();
              infoLoadTask = null;
              pendingInfoItem = null;
              if (handler != null)
              {
                handler.post(
                        new Runnable()
                        {
                          @Override
                          public void run()
                          {
                            removeDialog(3); // progress
                          }
                        }
                );
              }
            }
          }
          else
          {
            StreamInfoTask fileTask = new StreamInfoTask(metadataListener);
            infoLoadTask = fileTask;
            fileTask.execute(new String[]{item.uri});
          }
        }
      } // item != null
      else
      {
        // With no pending item, for example after the lookup was already cleared, the progress
        // dialog is simply removed.
        if (handler != null)
        {
          handler.post(
            new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3); // progress
              }
            });
        }
      }
    }
  }

  /**
   * Checks the repeat submenu entry that matches the stored repeat mode; any mode other than
   * ALL_TRACKS and ONE_TRACK checks Off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu repeatMenu = repeatModeItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            menuId = R.id.repeat_mode_off;
            break;
        }
        MenuItem repeatItem = repeatMenu.findItem(menuId);
        if (repeatItem != null)
        {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the sound type sent by requestSoundPermission, so a grant for code 1, 2 or
   * 3 sets that sound for the stored position. The pending choice is cleared afterwards in every
   * case, even for codes this screen did not send.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1: // ringtone
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // notification
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // alarm
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionIndex = -1;
  }

  /**
   * When the user returns to an expandable playlist, the ads are refreshed and the manager's last
   * status decides the next step. An EXPANDED status triggers a new expansion, and a SAVED status
   * reloads the saved file if it is under one day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio138965_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist with the given maximum age; the answer comes
   * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
   */
  private void loadPlaylistWithMaxAge(long ageInMillis)
  {
    final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.action.LOAD", null, this, Audio138965_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138965_playlist.json");
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
    startService(intent);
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
    // Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
    exitingApp = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info dialog, status and refresh state that onCreate reads back, under the same keys.
   * The dialog's scroll offset is captured only while the dialog is showing; otherwise the last
   * stored offset is written.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds to the soundboard service with player type 1 unless a bind already exists or is pending,
   * and registers the three local receivers. Each receiver is registered only when its field is
   * null, and onStop nulls the fields, so repeated start and stop cycles never register a receiver
   * twice.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarted)
    {
      serviceStarted = true;
      Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
      startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the cache pass, unbinds the audio service, unregisters all receivers, drops the cached
   * views so they are looked up again, and collapses the refresh progress.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio138965_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int tint)
  {
    // -1 means no color was found, so the previous toolbar color is kept.
    if (color != -1)
    {
      toolbarColor = color;
    }
  }

  /**
   * Stops playback when the user leaves the screen, for example with the home button, unless a
   * configuration change is in progress.
   */
  @Override
  protected void onUserLeaveHint()
  {
    if (audioService != null)
    {
      boolean needStop = (!exitingApp && audioService.isPlaying());
      if (needStop)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
  }

  /**
   * setCurrentPlaylist must come before the SAVE intent, because the manager saves whatever
   * playlist is current when it handles the request.
   */
  private void savePlaylist()
  {
    final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.action.SAVE", null, this, Audio138965_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio138965_playlist.json");
    Audio138965_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void setContentView()
  {
    int layoutId = R.layout.audio_main;
    setContentView(layoutId);
  }

  /**
   * Below API 23 there is no runtime write-settings check, so access counts as granted.
   */
  private boolean canWriteSettings()
  {
    boolean result;
    if (Build.VERSION.SDK_INT < 23)
    {
      result = true;
    }
    else
    {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * A missing telephony service is treated as having telephony, and PHONE_TYPE_NONE as not having
   * it.
   */
  private boolean hasTelephony()
  {
    boolean result = false;
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
      result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    else
    {
      result = true; // assume telephony when the service is missing
    }
    return result;
  }

  /**
   * A negative index is ignored; any other index plays that row and logs a play event.
   */
  @Override
  public void onItemClick(int index)
  {
    if (index >= 0)
    {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Soundboard", "Play", "Audio138965");
    }
  }

  /**
   * Shows expand progress on the refresh item. If the item does not exist yet, progressShowing is
   * set instead, so onCreateOptionsMenu expands the item once the menu is built.
   */
  private void updateRefreshAction()
  {
    boolean procedeWhenActionReady = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      procedeWhenActionReady = false;
    }
    progressShowing = procedeWhenActionReady;
  }

  /**
   * Collapses the refresh progress and clears the deferred request, so a later menu rebuild does
   * not show it again.
   */
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressShowing = false;
  }

  /**
   * Read and flipped by titleBlinker on each run.
   */
  private boolean titleVisible = false;

  /**
   * Created with the activity, so it posts to the main thread's looper; the dialog and list
   * updates posted by the info listeners therefore run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastDisplayRotation = -1;
  /**
   * Track index requested by the starting intent. It stays -1 when none was given and returns to
   * -1 after the track has been started.
   */
  private int autoPlayTrack = -1;

  /**
   * Updates the seek bar and time label from the service's position and posts itself again every
   * 1000 ms while the service is playing. It stops once playback ends or the service or seek bar
   * is gone. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        SeekBar seekBar = Audio138965.this.seekBar;
        if (seekBar != null)
        {
          int result = audioService.getCurrentPosition();
          if (result != -1)
          {
            seekBar.setProgress(result);
            if (currentTimeView == null)
            {
              currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
            {
              currentTimeView.setText(TimeFormatter.format(result));
            }
          }
          else
          {
            seekBar.setProgress(result);
            if (currentTimeView == null)
            {
              currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
            {
              currentTimeView.setText("0:00");
            }
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
}
