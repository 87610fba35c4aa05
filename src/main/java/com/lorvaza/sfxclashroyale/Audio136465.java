/*
 * Drives a soundboard screen that lists one playlist's tracks in a RecyclerView and controls
 * playback through a bound AudioService, with an optional AudioCacheService for downloads. The
 * playlist is either built directly from resource arrays or, when those resources are expandable,
 * loaded or expanded by Audio136465_PlaylistManager through service intents whose results come
 * back as local broadcasts to PlaylistManagerReceiver. Player state and position arrive through
 * AudioServiceReceiver. Row clicks, option items and per-row context menus send play, pause, stop,
 * download, share and set-as-ringtone requests. Track info is fetched by background tasks behind a
 * progress dialog (id 3) and shown in an info dialog (id 2), and the fields behind both survive
 * recreation through the saved-instance Bundle.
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

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own View click, row click and row context-menu listener, so the PlaylistAdapter
 * created in updateListAdapter calls back into onClick, onItemClick and onCreateItemContextMenu.
 */
public class Audio136465 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  /**
   * -1 means no source chosen yet; onCreate replaces it with AppNames.getDefaultIndex, and the
   * share code uses it to build the fallback text.
   */
  int sourceId = -1;

  /**
   * Contents of the track info dialog (id 2): onPrepareDialog copies them into its views, and
   * onSaveInstanceState and onCreate carry them across recreation. Empty or null fields hide their
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog's ScrollView; it is reset to 0 for each new track and
   * reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
   * finishes, fails or is cancelled; a non-null value is saved so the recreated activity knows a
   * request was under way.
   */
  AudioItem pendingItem;
  /**
   * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared once a result arrives.
   */
  TrackInfoTask pendingTask;
  /**
   * Last stream URL whose info fetch failed with error code -1 or -3; isNewHtml skips the network
   * fetch for that URL. It is volatile so a write made on another thread is seen when the UI
   * thread reads it.
   */
  volatile String lastBadHtml;

  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /**
   * File name passed with every load, save and expand request and with the load PendingIntent, so
   * all of them refer to the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio136465_playlist.json";

  private LocalBroadcastManager localBroadcastManager;
  /**
   * When true, the next adapter update or service connection starts track 0. onCreate clears it,
   * and it is reset after each auto-play attempt.
   */
  private boolean autoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
   * onPause. onDestroy and onUserLeaveHint skip stopping playback while it is true.
   */
  private boolean retainingInstance;

  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  /**
   * Bundle key under which lastBadHtml is saved and restored.
   */
  private static final String LAST_BAD_HTML_KEY = "LastBad" + '7' + "Html";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  /**
   * Bundle key for refreshSpinning, that is, whether the refresh spinner must start once the menu
   * item exists.
   */
  private static final String START_PROGRESS_WHEN_ACTION_READY_KEY =
      "StartProgressWhenActionReady";
  private static final String STATUS_TEXT_KEY = "StatusText";

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
   * onSaveInstanceState. It is null until that dialog has been created once.
   */
  private View trackInfoView;

  /**
   * Playlist shown in the list. It can be replaced by the PlaylistManager broadcasts or by the
   * service's own copy in playbackConnection.
   */
  private Playlist playlist;

  /**
   * Last status or error text shown in the title view; it is saved so the message reappears after
   * recreation.
   */
  private String statusText;

  /**
   * Refresh item from the options menu, null before the menu is built or when the refresh action
   * is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner start was requested while refreshMenuItem was null; onCreateOptionsMenu
   * then starts it.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  private PlaylistLoader trackInfoLoader;

  /**
   * Views looked up lazily by id on first use; seekBar and titleView are cleared in onStop so they
   * are looked up again.
   */
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView titleView;

  /**
   * True when the track resources need expansion by the PlaylistManager rather than a direct
   * build; it enables saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
   * it, and it is saved so the dialog reopens after recreation.
   */
  boolean showingTrackInfo;

  /**
   * Set-as request (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
   * permission or settings screen; -1 in both means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionIndex = -1;

  /**
   * Writes every track-info, spinner, menu and status field so onCreate can rebuild the same
   * screen state after recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Saved only while a fetch is running; on restore its presence marks track info as requested
    // even if the dialog itself was not yet showing.
    if (pendingItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
    }
    savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read from the live ScrollView only while the dialog shows; otherwise
    // the last stored trackInfoScrollY is written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Runs during a configuration change before onDestroy, so flagging it here lets onDestroy keep
   * playback going across rotation.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Sets up the list, restores saved state, then either requests a playlist load, builds the
   * playlist directly, or waits for a load or expansion the PlaylistManager is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio136465_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The default source index is taken only when no source has been chosen yet.
    if (sourceId == -1) {
      sourceId = AppNames.getDefaultIndex(this);
    }

    // Set when the track info dialog was showing or being loaded before the restart:
    boolean trackInfoRequested;
    // A null Bundle means a fresh start, so nothing is restored and no track info is requested.
    if (savedInstanceState != null) {
      trackInfoRequested = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = trackInfoRequested;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      // A restored pending item means the info fetch was cut off by recreation; the progress
      // dialog state itself is restored by the platform's managed dialogs.
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingItem != null) {
        trackInfoRequested = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // Re-shows the saved status so an error message stays visible after rotation.
      if (statusText != null) {
        showStatus(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    } else {
      trackInfoRequested = false;
    }

    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      // Track position to start automatically, -1 when the launching intent asks for none; it is
      // consumed by updateListAdapter or playbackConnection.
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // The manager's state decides the path: when it is idle this activity starts work, and when it
    // is busy the result will arrive by broadcast.
    if (!Audio136465_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Audio136465_track_types,
              R.array.Audio136465_track_files);
      // Expandable resources are loaded asynchronously, so the refresh action is offered and the
      // list fills in on PLAYLIST_LOADED.
      if (playlistExpandable) {
        needRefreshAction = true;
        // Passes a maximum age of 86400000 ms (one day) normally, and zero when the track info
        // dialog was showing or requested, for example after a rotation with the dialog open.
        loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
      } else {
        // Non-expandable resources are turned into a playlist on the spot from the files, titles,
        // descriptions and types arrays, carrying over the stored repeat and shuffle modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio136465/playlist_589630_617121_136465";
        Playlist.PlaylistExpander tracks =
            expander.withResources(
                this,
                R.array.Audio136465_track_files,
                R.array.Audio136465_track_titles,
                R.array.Audio136465_track_descriptions,
                R.array.Audio136465_track_types);
        tracks.source = Playlist.PlaylistSource.MANUAL;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.className = getClass().getName();
        playlist = tracks.build();
        // The adapter is attached right away because no broadcast will arrive for a directly built
        // playlist.
        updateListAdapter();
      }
    } else {
      // If the PlaylistManager singleton is already initialized, assume it has a valid playlist.
      if (savedInstanceState == null) {
        // On a fresh start the flags are computed here; on recreation they were already restored
        // from the Bundle.
        playlistExpandable =
            Playlist.isExpandable(
                this,
                R.array.Audio136465_track_types,
                R.array.Audio136465_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While an expansion is running the spinner is requested; it stops on PLAYLIST_EXPANDED or
      // an ERROR_EXPANDING broadcast.
      boolean waitForExpand = Audio136465_PlaylistManager.isExpanding(this);
      if (waitForExpand) {
        // Expanding in progress - show spinner until complete:
        startRefreshSpinner();
      }
    }

    // Makes hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    // Rotation at creation time; onPause compares it with the current rotation to tell a rotation
    // apart from leaving the screen.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Asks Audio136465_PlaylistManager to load PLAYLIST_FILENAME, passing the maximum age as an
   * extra; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent =
        new Intent(
            "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.LOAD",
            null,
            Audio136465.this,
            Audio136465_PlaylistManager.class);
    intent.putExtra(
        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(
        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise it records the request
   * so onCreateOptionsMenu can start the spinner once the menu is built.
   */
  protected void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Collapses the action view if present and clears any deferred start request.
   */
  protected void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is cached only when kept, because startRefreshSpinner and
    // stopRefreshSpinner act on it.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  protected void onDestroy() {
    // Stop playback when the Activity is destroyed, unless it is being retained for a
    // configuration change.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      startService(
          new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
    }
    // Cancelling the info task keeps its callback from touching dialogs of a destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Stores the list scroll position before expanding, so updateListAdapter can scroll back
      // after PLAYLIST_EXPANDED replaces the adapter's playlist.
      case R.id.refresh:
        {
          saveListIndex();
          expandPlaylist();
          String event = getAnalyticsEvent();
          String screenName = getActivityTitleForAnalytics();
          Analytics.logEvent("Soundboard", "Refresh", "Audio136465");
          handled = true;
          break;
        }
      // Repeat items work only once a playlist exists; without one they fall through to the
      // superclass.
      case R.id.repeat_mode_off:
        {
          if (playlist != null) {
            setRepeatMode(RepeatMode.OFF, null);
          } else {
            handled = false;
          }
          break;
        }
      case R.id.repeat_mode_single:
        {
          if (playlist != null) {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
          } else {
            handled = false;
          }
          break;
        }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.shuffle_mode_off:
        {
          ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
          handled = false;
          break;
        }
      case R.id.shuffle_mode_on:
        {
          ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
          handled = false;
          break;
        }
      // Builds the share text from the live service first, then from the playlist's current item,
      // and finally falls back to "listening to" plus the app name.
      case R.id.share:
        {
          String shareBody = null;

          if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            // Now-playing text equal to the "no track" placeholder is treated as empty, so only a
            // real title produces the "listening to" phrase.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              shareBody = getString(R.string.listening_to, title);
            } else {
              shareBody = "";
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isShareable()) {
              // A space separates the title phrase from the URI only when a phrase exists; for
              // example "Listening to Boom" becomes "Listening to Boom uri".
              if (shareBody.length() > 0) {
                shareBody = shareBody + ' ';
              }
              shareBody = shareBody + item.uri;
            }
          } else {
            // Index -1 means the playlist has no current track, so the share text stays empty and
            // the fallback applies.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
              shareBody = describeTrack(playlist.getCurrentItem());
            } else {
              shareBody = "";
            }
          }

          // Covers an inactive service with no current track and an active service whose text and
          // item are both unusable.
          if (shareBody.length() == 0) {
            shareBody = getString(R.string.listening_to, AppNames.getName(this, sourceId));
          }
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
          startActivity(shareIntent);
          handled = true;
          break;
        }
      case R.id.stop:
        {
          if (audioService != null) {
            startService(
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;
        }
      default:
        handled = false;
        break;
    }

    // A false super result leaves handled false, so false is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
    }

    return handled;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio136465_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog fills this same view each time the dialog is
        // shown.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        Dialog dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel keeps a later recreation from
                        // reopening a dismissed dialog.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })
                .create();

        return dialog;

      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));

          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  // Cancels the fetch and removes the dialog so the next showDialog(3) builds a
                  // fresh one and starts a new fetch in onPrepareDialog.
                  if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                    pendingItem = null;
                    removeDialog(3);
                  }
                }
              });
          return progressDialog;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Views are filled only while the dialog is meant to be visible; the title falls back to a
        // "no title" string when empty.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              textView.setText(
                  trackInfoTitle != null && trackInfoTitle.length() > 0
                      ? trackInfoTitle
                      : getString(R.string.track_has_no_title));
            }

            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider line and text together when the value is non-empty and hides all
            // three with GONE otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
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

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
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

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(trackInfoYear);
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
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
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);

                // The saved scroll is applied in a posted Runnable so it runs after the text has
                // been laid out and the ScrollView knows its content height.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(
                      new Runnable() {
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
          }
        }
        break;

      case 3:
        {
          // Captured as final so the callbacks below use the same item even if pendingItem changes
          // meanwhile.
          final AudioItem item = pendingItem;
          if (item != null) {
            // Live streams use StreamInfoTask2 and report TrackInfo2; other items use
            // AssetInfoTask or StreamInfoTask with a TrackInfoListener.
            if (item.type.isLiveStream()) {
              // A URL that failed last time is not fetched again; the dialog is shown right away
              // with empty info.
              if (isNewHtml(item.uri)) {
                pendingItem = item;
                StreamInfoTask2.DownloadListener callback =
                    new StreamInfoTask2.DownloadListener() {
                      @Override
                      public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(item, info);
                      }

                      @Override
                      public void onError(String url, int errorCode) {
                          // Only error codes -1 and -3 mark the URL as bad; any other error leaves
                          // it eligible for a retry.
                          if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
                      }
                  };
                StreamInfoTask2 task2 = new StreamInfoTask2(callback);
                pendingTask = task2;
                task2.execute(item.uri);
              } else {
                showTrackInfo(item, TrackInfo2.empty());
              }
            } else {
              pendingItem = item;
              // The listener may be called off the main thread, so it reads the info fields first
              // and leaves all UI work to the handler.
              TrackInfoListener callback =
                  new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                      // A null info yields null title, album, artist and year; the title then
                      // falls back to the item's own title.
                      final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                          artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                      pendingTask = null;
                      pendingItem = null;
                      // handler is created with the activity, so this post runs on the main
                      // thread, where dialogs may be removed and shown.
                      if (handler != null) {
                        handler.post(
                            new Runnable() {
                              @Override
                              public void run() {
                                removeDialog(3);
                                trackInfoTitle =
                                    title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                              }
                            });
                      }
                    }
                  };
              // Assets are read through an AssetFileDescriptor; anything else is fetched by URI
              // with StreamInfoTask.
              if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                pendingTask = task;
                try {
                  String relativePath = item.uri;
                  String assetFolder = playlist != null ? playlist.folder : null;
                  // A non-empty playlist folder is prefixed, so item "boom.mp3" in folder "sounds"
                  // opens "sounds/boom.mp3".
                  if (assetFolder != null && !"".equals(assetFolder)) {
                    relativePath = assetFolder + "/" + relativePath;
                  }
                  task.execute(getAssets().openFd(relativePath));
                } catch (IOException e) {
                  // When openFd fails, the pending state is cleared and the progress dialog is
                  // removed, so the user is not left waiting on a task that never ran.
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  if (handler != null) {
                    handler.post(
                        new Runnable() {
                          @Override
                          public void run() {
                            removeDialog(3);
                          }
                        });
                  }
                }
              } else {
                StreamInfoTask task = new StreamInfoTask(callback);
                pendingTask = task;
                task.execute(item.uri);
              }
            }
          } else {
            // No pending item, for example after a cancel followed by recreation, removes the
            // progress dialog instead of fetching.
            if (handler != null) {
              handler.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
            }
          }
        }
    }
  }

  /** Shows repeat mode messages. */
  private Toast toast = null;

  private int unsetIndex = -536870913;
  private int unsetId = -536870913;

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // The serviceStarted flag stops a second bind while one is still connecting.
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent =
          new Intent(
              "com.lorvaza.sfxclashroyale.soundboard.action.START",
              null,
              this,
              SoundboardService.class);
      intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Receive broadcast intents from the AudioService:
    if (audioServiceReceiver == null) {
      // These broadcasts come from the AudioService through LocalBroadcastManager, so only this
      // app's process delivers them.
      IntentFilter intentFilter =
          new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // A non-null receiver field means it is registered, so a repeated onStart does not register
      // it twice.
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    // Receives load, save, expand and error results for the requests made by loadPlaylist,
    // savePlaylist and expandPlaylist.
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is already saving or expanding, which would otherwise
    // start a second request on the same file.
    if (playlistExpandable && !Audio136465_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Clearing serviceStarted as well lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playbackConnection);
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
    // Cached views are dropped so they are looked up again after restart.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Applies the PlaylistManager's results. Loaded and expanded playlists replace the shown one and
   * keep the stored repeat and shuffle modes, a missing saved playlist triggers an expansion, and
   * expansion errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      switch (intent.getAction()) {
        case "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_LOADED": {
          // Decided before playlist is replaced: the service is resumed on the new playlist only
          // if it had none or was playing this same playlist.
          boolean shouldResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
          RepeatMode currentRepeatMode = getRepeatMode();
          ShuffleMode currentShuffleMode = getShuffleMode();
          Playlist newPlaylist = Audio136465_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            // The new playlist takes the modes from getRepeatMode and getShuffleMode, which are
            // read before the swap.
            playlist.repeatMode = currentRepeatMode;

            playlist.shuffleMode = currentShuffleMode;

            // updateServicePlaylist tries to keep the service's current track and playback
            // position on the new playlist.
            updateServicePlaylist(playlist);
            updateListAdapter();

            // A freshly loaded playlist is written back at once through savePlaylist.
            savePlaylist();

            // Re-attach the updated playlist if the service was using it before the update:
            if (shouldResume) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 1;
            }
          }
          break;
        }
        // No stored playlist could be loaded, so it is rebuilt from resources; that expansion's
        // request also saves the result.
        case "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED":
          expandPlaylist();
          break;
        case "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_SAVED":
          break;
        // Handled like PLAYLIST_LOADED, except that no save is requested here because
        // expandPlaylist already asked for saving after expansion, and the spinner is stopped.
        case "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_EXPANDED": {
          boolean shouldResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
          RepeatMode currentRepeatMode = getRepeatMode();
          ShuffleMode currentShuffleMode = getShuffleMode();
          Playlist newPlaylist = Audio136465_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = currentRepeatMode;
            playlist.shuffleMode = currentShuffleMode;

            updateServicePlaylist(playlist);

            updateListAdapter();

            // Re-attach the updated playlist if the service was using it before the update:
            if (shouldResume) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 1;
            }
          }
          stopRefreshSpinner();
          break;
        }
        case "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.ERROR":
          String statusVal =
              intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = statusVal != null ? PlaylistStatus.valueOf(statusVal) : null;
          if (status != null) {
            switch (status) {
              // Only an expansion error stops the spinner; load and save errors leave the screen
              // as it is.
              case ERROR_EXPANDING:
                stopRefreshSpinner();
                break;
              case ERROR_SAVING:
              case ERROR_LOADING:
                break;
              default:
                break;
            }
          }
          break;
      }
    }
  }

  /** Hands the updated playlist to the audio service, keeping its current track where possible. */
  private void updateServicePlaylist(Playlist newPlaylist) {
    // The service keeps a different, unrelated playlist untouched; a matching or newer copy of
    // this playlist takes over the current index and playback position before it is handed to the
    // service.
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        if (!audioServicePlaylist.matches(playlist)) {
          // The service is playing some other playlist, so this update must not replace it.
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // Try to maintain the current track of the audio service playlist:
          int index = audioServicePlaylist.getCurrentIndex();
          // The saved index is kept only if the item at that index is still the service's current
          // item. Otherwise the current item is looked up in the new playlist by identity, then by
          // URI.
          if (index == -1
                  || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
            // Not found - try to get info about current item in audio service, which should get the
            // now playing item:
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null) {
              index = newPlaylist.indexOf(audioServiceItem);
              if (index == -1) {
                // Special case: ID may have changed, so try to match using Asset or File Uri:
                index = newPlaylist.indexOfUri(audioServiceItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is -1 or out of range is ignored, leaving the new playlist's own current
          // index.
          if (newPlaylist.isValidIndex(index)) {
            // Maintain current index for updated playlist:
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Maintain any persistent state that isn't being updated with the new playlist:
        newPlaylist.playbackPosition = audioService.getPlaybackPosition();
      }
      // Reached with no service playlist as well, so a service that has none receives this one.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Reflects the AudioService's broadcasts on screen for this playlist only.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist would mark wrong rows and move this seek bar, so they
      // are dropped.
      if (!isPlaylistPlaying()) {
        // The service is not playing this playlist:
        return;
      }
      // A state change redraws every row, since the playing or paused marker can move between
      // rows.
      if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
        int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar and time label are looked up on first use and cached until onStop clears
        // the seek bar.
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        }
      } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
        // An error message replaces the title text and is also stored in statusText for
        // recreation.
        if (errorMessage != null) {
          showStatus(errorMessage);
        }
      }
    }
  }

  /**
   * Stores the text in statusText so onSaveInstanceState can persist it, then shows it in the
   * track title view, looking that view up once and caching it.
   */
  private void showStatus(String statusText) {
    Audio136465.this.statusText = statusText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(statusText);
    }
  }

  /**
   * Attaches or updates the adapter for the current playlist, scrolls back to the position saved
   * by saveListIndex, and then starts a requested auto-play track if the service is free.
   */
  private void updateListAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once with this activity as its listeners; later calls only swap its
    // playlist so the RecyclerView is not reset.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio136465));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }

    int firstVisiblePosition = 0;
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      // Defaults to the first row when nothing was saved.
      firstVisiblePosition = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisiblePosition);
      }
    }
    if (playlist != null && audioService != null) {
      // An explicit track from the launching intent is played only when the service is stopped, or
      // paused on a different playlist, so ongoing playback of this playlist is not interrupted.
      // The request is consumed either way.
      if (autoPlayTrack >= 0) {
        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
          requestPlayTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no auto-play requested, nothing more is done and the flag stays as it is.
        if (!autoPlayPending) {
          return;
        }
        boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
          requestPlayTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row in this activity's private preferences; commit writes
   * synchronously, so the value is in place before an expansion replaces the list.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example
      // on an empty list, and that case is stored as 0.
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }

      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
          editor.commit();
        }
      }
    }
  }

  /** Determine whether the playlist is playing. */
  private boolean isPlaylistPlaying() {
    // True only when the service is bound, a playlist exists, and the service's playlist counts as
    // the same per isSamePlaylist.
    return (audioService != null
        && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Starts playing a {@link Playlist} track.
   *
   * @param trackIndex index of the track in the {@link Playlist}.
   */
  private void requestPlayTrack(int trackIndex) {
    // The playlist's cursor moves even when playback cannot start, so the list marks the chosen
    // row.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playback is requested only when the adapter has an item at that index and the service is
    // bound; otherwise only the cursor moved.
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null
        && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      // Auto-play is turned off because an explicit TRACK_INDEX play action follows.
      audioService.setAutoPlay(false);

      Intent serviceIntent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);
      // Dropping the cached title view makes the next showStatus look it up again.
      titleView = null;
      // Binding here covers a play request made after onStop had unbound the service.
      if (!serviceBound) {
        serviceStarted = true;
        bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  private static String getAnalyticsEvent() {
    // Returns "soundboard_event".
    return "Soundboard".toLowerCase() + "_event";
  }

  private static final String LIST_INDEX_KEY = "listIndex";

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play:
        {
          // Play is handed to the service along with this playlist, starting at its current index,
          // or 0 without a playlist.
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;

            Intent serviceIntent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(
                "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                (playlist != null ? playlist.getCurrentIndex() : 0));
            serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            startService(serviceIntent);

            String event = getAnalyticsEvent();
            String screenName = getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio136465");
          }
          break;
        }
      case R.id.pause:
        {
          if (audioService != null) {
            Intent serviceIntent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        }
      case R.id.stop:
        {
          if (audioService != null) {
            startService(
                new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
      case R.id.prev:
        {
          // When the service plays this playlist, the service moves to the previous track;
          // otherwise only the local cursor moves and the list redraws.
          if (isPlaylistPlaying()) {
            // When in audioService playlist mode, notify audioService:
            Intent serviceIntent =
                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } else {
            if (playlist != null) {
              // Previous track:
              playlist.previous();

              // Update list:
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
      case R.id.next:
        {
          if (isPlaylistPlaying()) {
            // When in audioService playlist mode, notify audioService:
            Intent serviceIntent =
                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } else {
            // Same split as for previous; a local advance is tagged MANUAL for the playlist's
            // advance logic.
            if (playlist != null) {
              // Advance to next track:
              playlist.next(Playlist.AdvanceReason.MANUAL);

              // Update list:
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
      case R.id.indicator_shuffle:
        {
          ShuffleMode shuffleMode = getShuffleMode();
          if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            shuffleMode = ShuffleMode.SHUFFLE;
            String label = getString(R.string.audio_shuffle_is_on);
          } else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            String label = getString(R.string.audio_shuffle_is_off);
          }

          break;
        }
      case R.id.indicator_repeat:
        {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, and each step shows its toast through
          // setRepeatMode.
          RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              repeatMode = RepeatMode.ONE_TRACK;
              String label = getString(R.string.repeating_current_song);
              setRepeatMode(repeatMode, label);
              break;
            case ONE_TRACK:
              repeatMode = RepeatMode.ALL_TRACKS;
              label = getString(R.string.repeating_all_songs);
              setRepeatMode(repeatMode, label);
              break;
            case ALL_TRACKS:
              repeatMode = RepeatMode.OFF;
              label = getString(R.string.repeat_is_off);
              setRepeatMode(repeatMode, label);
              break;
          }
          break;
        }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (audioService != null && audioService.isPlaying()) {
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      int curDisplayRotation = -1;
      if (display != null) {
        curDisplayRotation = display.getRotation();
        // An unchanged rotation since onCreate means the user is leaving rather than rotating, so
        // playback is stopped; after a rotation it keeps playing.
        if (displayRotation == curDisplayRotation) {
          Intent serviceIntent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
    }
    // Runs on every pause, so the list position is restored on the next updateListAdapter call.
    saveListIndex();
    retainingInstance = false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
          requestSetAs(pendingPermissionRequest, pendingPermissionIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1:
          {
            // Each set-as group first checks its feature flag; without the system-settings write
            // right it opens the settings screen and resumes in onActivityResult.
            if (!allowRingtone) {
              break;
            }

            if (canWriteSettings()) {
              requestSetAs(1, id);
            } else {
              requestWriteSettingsPermission(1, id);
            }
            break;
          }

        case 2:
          {
            if (!allowNotificationSound) {
              break;
            }

            if (canWriteSettings()) {
              requestSetAs(2, id);
            } else {
              requestWriteSettingsPermission(2, id);
            }
            break;
          }

        case 3:
          {
            if (!allowAlarmSound) {
              break;
            }

            if (canWriteSettings()) {
              requestSetAs(3, id);
            } else {
              requestWriteSettingsPermission(3, id);
            }
            break;
          }

        // Share builds the same "listening to" text as describeTrack for the selected row, falling
        // back to the app name; a toast explains a missing playlist or item.
        case 4:
          {
            if (!allowShare) {
              break;
            }
            String shareBody = null;
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                shareBody = describeTrack(audioItem);
                if (shareBody.length() == 0) {
                  shareBody = getString(R.string.listening_to, AppNames.getName(this, sourceId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
              return true;
            }
            break;
          }

        // Group 6 opens the progress dialog, whose onPrepareDialog starts the info fetch for
        // pendingItem.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Download-and-play: a PendingIntent that plays this track on the AudioService is built
        // and handed to the cache service, so playback starts after the download. Live streams are
        // skipped.
        case 11:
          {
            if (playlist != null) {
              AudioItem item2 = playlist.getItem(id);
              if (item2 != null && item2.isCacheable()) {
                if (!item2.type.isLiveStream()) {
                  // Each PendingIntent gets its own RequestCodes.next() value; PendingIntents that
                  // differ only in extras would otherwise match one another and share extras.
                  int startId = RequestCodes.next();
                  Playlist pl = playlist;
                  String trackTitle = item2.title;
                  Intent startIntent =
                      new Intent(
                          "com.lorvaza.sfxclashroyale.audio.action.PLAY",
                          null,
                          Audio136465.this,
                          AudioService.class);
                  startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
                  startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                  // The playlist id and manager prefix go with the play intent, so the service can
                  // tell which playlist the index refers to.
                  if (pl != null) {
                    startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", pl.id);
                  }
                  startIntent.putExtra(
                      "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio136465_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                    startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
                  }
                  // A PendingIntent for reloading the saved playlist rides along as an extra on
                  // the play intent.
                  Intent loadIntent =
                      Audio136465_PlaylistManager.createLoadIntent(
                          this, PLAYLIST_FILENAME);
                  PendingIntent loadPendingIntent =
                      PendingIntent.getService(
                          this, RequestCodes.next(), loadIntent, 0);
                  startIntent.putExtra(
                      "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  PendingIntent startPendingIntent =
                      PendingIntent.getService(
                          this, startId, startIntent, 0);
                  if (startPendingIntent != null) {
                    // A bound cache service is called directly; otherwise the DOWNLOAD action
                    // starts the service with AUTOPLAY true and the play PendingIntent.
                    if (audioCacheService != null) {

                      // Start playback once the download completes:
                      audioCacheService.download(
                          item2.uri, false, true, startPendingIntent);
                    } else {
                      // Notify service to start and download this item:
                      Intent intent =
                          new Intent(
                              "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                      intent.putExtra(
                          "com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
                      intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                      intent.putExtra(
                          "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", startPendingIntent);
                      startService(intent);
                    }
                    String event = getAnalyticsEvent();
                    String screenName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio136465");
                  } else {
                    Toast.makeText(
                            this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                        .show();
                  }
                }
                break;
              }
            }
            break;
          }

        // Queues a download without playback, directly or through the DOWNLOAD action with
        // AUTOPLAY false; live streams and non-cacheable items are ignored.
        case 12:
          {
            if (playlist != null) {
              AudioItem item3 = playlist.getItem(id);
              if (item3 != null && item3.isCacheable()) {
                if (!item3.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.queueDownload(item3.uri);
                  } else {
                    Intent intent =
                        new Intent(
                            "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                        "com.lorvaza.sfxclashroyale.extra.FROM_URI", item3.uri);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                  break;
                }
              }
            }
            break;
          }

        // Cancelling needs a bound cache service; without one the item is left alone.
        case 13:
          {
            if (playlist != null && audioCacheService != null) {
              AudioItem item4 = playlist.getItem(id);
              if (item4 != null) {
                audioCacheService.cancelDownload(item4.uri);
                break;
              }
            }
            break;
          }

        // Both groups play the chosen row through requestPlayTrack and log a Play event.
        case 15:
        case 14:
          {
            requestPlayTrack(id);
            String event = getAnalyticsEvent();
            String screenName = getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio136465");
          }
          break;
        // Pause reaches the service only when it plays this playlist and the chosen row is the
        // current track.
        case 16:
          {
            boolean success = false;
            if (audioService != null && playlist != null) {
              // Force service into a suitable state:
              boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
              if (playlistsEqual) {
                if (playlist.isCurrentIndex(id)) {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  success = true;
                }
              }
            }
            if (success) {
              Intent serviceIntent =
                  new Intent(
                      audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
            break;
          }

        // Stop has the same guard as pause: same playlist and current row.
        case 17:
          {
            boolean success = false;
            if (audioService != null && playlist != null) {
              // Force service into a suitable state:
              boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
              if (playlistsEqual) {
                if (playlist.isCurrentIndex(id)) {
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                  success = true;
                }
              }
            }
            if (success) {
              Intent serviceIntent =
                  new Intent(
                      audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
            break;
          }

        // Restart: on the current track of this playlist the player seeks to 0. For any other row
        // only the cached progress is reset, which needs the cache service. The list redraws when
        // either one succeeds.
        case 18:
          {
            boolean success = false;
            if (audioService != null && playlist != null) {
              // Force service into a suitable state:
              boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
              if (playlistsEqual && playlist.isCurrentIndex(id)) {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(id), 0);
                }
                success = true;
              } else {

                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(id), 0);
                  success = true;
                }
              }
              if (success) {
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                  listAdapter.notifyDataSetChanged();
                }
              }
            }
            break;
          }

        // Deletes the cached file directly when the cache service is bound, or through the DELETE
        // action otherwise.
        case 19:
          {
            if (playlist != null) {
              AudioItem item5 = playlist.getItem(id);
              if (item5 != null) {
                if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(item5.uri);
                } else {
                  Intent intent =
                      new Intent(
                          "com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item5.uri);
                  startService(intent);
                }
                break;
              }
            }
            break;
          }

        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Checks storage, the item and the device, then asks SetRingtoneService to install the item as
   * the given type (1 ringtone, 2 notification, 4 alarm); each failure shows a toast and returns.
   */
  private void setAsRingtone(int index, int type) {
    // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state ends in the
    // no-external-storage toast.
    boolean canWriteToExternal = "mounted".equals(Environment.getExternalStorageState());

    if (canWriteToExternal) {
      if (playlist != null) {
        // An out-of-range index yields null and the "could not get selected item" toast.
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String toastMessage =
                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
          } else {
            // A ringtone is refused on devices without telephony; notification and alarm sounds
            // are still allowed.
            if (!hasTelephony() && type == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
            // The item, its playlist folder and the type travel as extras; the outcome comes back
            // as RINGTONE_SET or ERROR broadcasts.
            Intent startingIntent = new Intent(this, SetRingtoneService.class);
            startingIntent.putExtra(
                "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
            startingIntent.putExtra(
                "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            startingIntent.putExtra(
                "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
            startService(startingIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String toastMessage =
          getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
      Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
    }
  }

  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Applies the mode to the service and the playlist and stores its name in shared preferences, so
   * getRepeatMode returns it in later sessions. The toast shows only for non-empty text.
   */
  private void setRepeatMode(RepeatMode newRepeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    android.content.SharedPreferences settings =
        getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
    if (settings != null) {
      android.content.SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      // A single Toast is reused, so quick repeated taps replace the message instead of queueing
      // several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Reads the stored mode name, OFF when none is stored; the playlist and service are consulted
   * only when no preferences are available.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    android.content.SharedPreferences settings =
        getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
    if (settings != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
      repeatMode =
          RepeatMode.valueOf(
              settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } else if (audioService != null) {
        return audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Maps set-as types 1, 2 and 4 to their labels; any other value throws IllegalArgumentException,
   * so callers pass 4 for alarms.
   */
  private String getSetTypeLabel(int type) {
    switch (type) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 4:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Formats the title with album, artist and year in parentheses, then the URI when shareable. For
   * example, title "Hit", album "X" and artist "Y" give "Hit (X, Y)". The result is wrapped in the
   * listening_to string.
   */
  private String describeTrack(AudioItem audioItem) {
    String shareBody = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
        boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
        boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
        shareBody = audioItem.title;
        if (hasAlbum || hasArtist || hasYear) {
          shareBody = shareBody + " (";
          if (hasAlbum) {
            shareBody = shareBody + audioItem.album;
            if (hasArtist) {
              shareBody = shareBody + ", " + audioItem.artist;
            }
            if (hasYear) {
              shareBody = shareBody + ", " + audioItem.year;
            }
          } else if (hasArtist) {
            shareBody = shareBody + audioItem.artist;
            if (hasYear) {
              shareBody = shareBody + ", " + audioItem.year;
            }
          } else if (hasYear) {
            shareBody = shareBody + audioItem.year;
          }
          shareBody = shareBody + ")";
        }
        if (audioItem.isShareable()) {
          if (shareBody.length() > 0) {
            shareBody = shareBody + ' ';
          }
          shareBody = shareBody + audioItem.uri;
        }
      } else {
        // Without a title, the URI alone is used; with neither, the format receives an empty
        // string.
        if (audioItem.uri != null && audioItem.uri.length() > 0) {
          shareBody = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, shareBody);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadBanner(this, contentAdLayout);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        MenuItem menuItem = null;
        RepeatMode repeatMode = getRepeatMode();
        int repeatModeMenuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeMenuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeMenuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        menuItem = subMenu.findItem(repeatModeMenuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Publishes this playlist as the manager's current one, then starts the SAVE action for
   * PLAYLIST_FILENAME; the result returns as PLAYLIST_SAVED or ERROR.
   */
  protected void savePlaylist() {
    Intent intent =
            new Intent(
                    "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio136465_PlaylistManager.class);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Must come before startService, so the object the manager saves is this playlist.
    Audio136465_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Publishes an empty playlist shell with this playlist's id, source, modes and class name. It
   * then asks the manager to fill it from the four resource arrays and save it, and starts the
   * spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
   */
  protected void expandPlaylist() {
    Intent intent =
            new Intent(
                    "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(),
                    Audio136465_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio136465/playlist_589630_617121_136465";
    expander.source = Playlist.PlaylistSource.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio136465_PlaylistManager.setCurrentPlaylist(expander.build());

    // Save the playlist after expanding:
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio136465_track_files);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio136465_track_titles);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio136465_track_descriptions);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio136465_track_types);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra(
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The spinner starts only after the request is sent; if the menu is not built yet it is
    // deferred through refreshSpinning.
    startRefreshSpinner();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio136465_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * See {@link android.support.v7.app.AppCompatActivity#onRestoreInstanceState(Bundle)} or {@link
   * android.app.Activity#onRestoreInstanceState(Bundle)}
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after every result, including denials and codes passed to the superclass.
    pendingPermissionRequest = -1;
    pendingPermissionIndex = -1;
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the feature flag and telephony, matching the check in
        // setAsRingtone.
        if (allowRingtone && hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }

  }

  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    requestPlayTrack(position);
    String event = getAnalyticsEvent();
    String screenName = getActivityTitleForAnalytics();
    Analytics.logEvent("Soundboard", "Play", "Audio136465");
  }

  /**
   * Before Android M apps could write system settings without a runtime grant, so only M and later
   * ask Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return Settings.System.canWrite(this);
  }

  /**
   * Records the request, then asks the user to open the system screen for modifying settings; the
   * answer arrives in onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(final int requestCode, int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionIndex = index;
    // Ask the user to allow modifying system settings in the system settings screen:
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI points the settings screen at this app's own entry.
                    intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                    startActivityForResult(intent, 50);
                    break;
                  default:
                    // Any button other than OK, and cancelling the dialog, drop the pending
                    // request.
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
              }
            });
  }

  /**
   * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted, showing a rationale
   * dialog first when the platform asks for one. With the permission already held, it sets the
   * sound at once and clears the pending state.
   */
  private void requestSetAs(final int requestCode, int index) {
    pendingPermissionRequest = requestCode;
    pendingPermissionIndex = index;

    int permissionStatus =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog sends the permission request only on OK; its result returns in
      // onRequestPermissionsResult.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionRequest (1 to 3) doubles as the permission request code, so
                    // onRequestPermissionsResult can tell which set-as action to resume.
                    ActivityCompat.requestPermissions(
                        Audio136465.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            pendingPermissionRequest);
      }
    } else {
      // Menu group 3 (alarm) becomes set-as type 4, the value getSetTypeLabel expects.
      switch (requestCode) {
        case 1:
          setAsRingtone(index, 1);
          break;
        case 2:
          setAsRingtone(index, 2);
          break;
        case 3:
          setAsRingtone(index, 4);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionIndex = -1;
    }
  }

  /**
   * The same click listener serves both buttons, so it tells OK from Cancel by the which argument.
   */
  private void showConfirmDialog(
      final String message,
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog localAlertDialog = builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
    localAlertDialog.show();
  }

  /**
   * Holds the visibility that the blink runnable will apply next; it flips after each run.
   */
  private boolean blinkState;

  // Toggles the visibility of the current time view on each run:
  private BlinkTimer blinkTimer =
          new BlinkTimer(
                  new Runnable() {
                    @Override
                    public void run() {
                      // Does nothing until the time view has been looked up, so blinking starts
                      // only once it exists.
                      if (currentTimeView != null) {
                        if (blinkState) {
                          currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                          currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = !blinkState;
                      }
                    }
                  });

  /**
   * Created with the activity, so it posts to the main thread; background callbacks use it for all
   * dialog and field updates.
   */
  private final Handler handler = new Handler();
  /**
   * -1 until onCreate reads the display; onPause compares against it.
   */
  private int displayRotation = -1;

  private int autoPlayTrack = -1;
  /**
   * serviceBound follows the ServiceConnection callbacks, while serviceStarted marks a bind
   * already requested but not yet connected.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Links this activity to the bound AudioService and reconciles the two playlists, then plays any
   * pending auto-play track.
   */
  private ServiceConnection playbackConnection =
          new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
              // We've bound to AudioService, cast the IBinder and get AudioService instance
              audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
              serviceBound = true;
              if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty copy of this playlist keeps its own
                // object, and the activity adopts it so both share one cursor. Otherwise the
                // service receives this playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                  if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                      playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                  }
                } else {
                  // Initialize audio Service:
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
                  audioService.setAutoPlay(false);
                }
                // An explicit track wins over autoPlayPending, and both requests are consumed here
                // so updateListAdapter does not repeat them.
                if (autoPlayTrack >= 0) {
                  requestPlayTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
                  return;
                }
                if (autoPlayPending) {
                  requestPlayTrack(0);
                  autoPlayPending = false;
                }
              }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
              serviceBound = false;
            }
          };

  /**
   * Feature switches that decide which menu items and context-menu entries exist and which context
   * actions run.
   */
  private boolean showShareAction = false;
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = false;

  /**
   * Copies the service position into the seek bar and time label, then posts itself again one
   * second later while the service is playing.
   */
  private Runnable progressUpdater =
          new Runnable() {
            @Override
            public void run() {
              if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                  seekBar.setProgress(progress);
                } else {
                  // Position unknown:
                  seekBar.setProgress(progress);
                }
                if (currentTimeView == null) {
                  currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {

                  // An unknown position (-1) shows "0:00" in the label, while the seek bar
                  // receives -1 as is.
                  String text = "0:00";
                  if (progress != -1) {
                    text = TimeFormatter.format(progress);
                  }

                  currentTimeView.setText(text);
                }
                // Loop every second while playing:
                if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000);
                }
              }
            }
          };

  /**
   * On connect, it selects "audio_cache.dat" and calls mergeAndDelete with this activity's own
   * cache file name; on disconnect it clears the bound flag.
   */
  private ServiceConnection cacheConnection =
          new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
              // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService
              // instance
              audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
              cacheServiceBound = true;

              audioCacheService.selectCache("audio_cache.dat");
              audioCacheService.mergeAndDelete("Audio136465_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
              cacheServiceBound = false;
              trackInfoLoader = null;
            }
          };

  private CacheSyncTask cacheSyncTask;

  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Runs off the main thread to reconcile each playlist item's cache record with the network and
   * player state, and returns whether any record changed so onPostExecute can redraw the list. It
   * holds the activity and reads its fields directly.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    Audio136465 audio136465;

    CacheSyncTask(
        final Audio136465 audio) {
      this.audio136465 = audio;
    }

    @Override
    protected final Boolean doInBackground(Void... noParams) {
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (audio136465.playlist != null && audio136465.audioCacheService != null) {
        // Both network states are read once per run, so every item in this run is judged against
        // the same snapshot.
        boolean wifiAvailable = NetworkState.isWifi();
        boolean mobileAvailable = NetworkState.isConnected();
        if (audio136465.audioService != null) {
          boolean isPlaylistPlaying =
              audio136465.playlist.isSamePlaylist(audio136465.audioService.getPlaylist());
          // When the service plays another playlist, the now-playing item is AudioItem.empty(),
          // which matches no row.
          AudioItem item =
              isPlaylistPlaying ? audio136465.audioService.getCurrentItem() : AudioItem.empty();
          boolean changed = false;
          for (int itemIndex = 0, count = audio136465.playlist.size();
              itemIndex < count;
              itemIndex++) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = audio136465.playlist.getItem(itemIndex);
            if (audioItem != null) {
              String filename = audioItem.uri;
              boolean isNowPlaying = audioItem.isSameAs(item);
              if (audio136465.audioCacheService.hasItem(filename)) {
                CacheItem savedItem = audio136465.audioCacheService.getCacheItem(filename);
                // A saved item stays saved only while Wi-Fi is up and its cached file exists;
                // otherwise it is unmarked.
                if (savedItem.saved) {
                  boolean wantSaved =
                      wifiAvailable
                          && audio136465.audioCacheService != null
                          && savedItem.fileName != null
                          && savedItem.fileName.length() > 0
                          && new File(
                                  audio136465.audioCacheService.getFilePath(savedItem.fileName))
                              .exists();

                  if (!wantSaved) {
                    audio136465.audioCacheService.setItemSaved(filename, false);
                    changed = true;
                  }
                } else if (savedItem.state == CacheState.DOWNLOADED) {
                  // A downloaded item is promoted to saved under the same Wi-Fi and file checks,
                  // or reset to NONE when they fail.
                  boolean wantSaved =
                      wifiAvailable
                          && audio136465.audioCacheService != null
                          && savedItem.fileName != null
                          && savedItem.fileName.length() > 0
                          && new File(
                                  audio136465.audioCacheService.getFilePath(savedItem.fileName))
                              .exists();

                  if (wantSaved) {
                    audio136465.audioCacheService.setItemSaved(filename, true);
                  } else {
                    audio136465.audioCacheService.setItemStatus(filename, CacheState.NONE);
                  }
                  changed = true;
                }
                CacheState itemStatus = savedItem.state;
                // Queued items are re-queued while any connection is up, but only cacheable,
                // non-live ones.
                if (mobileAvailable && itemStatus == CacheState.QUEUED) {
                  // Download queued items:
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    audio136465.audioCacheService.queueDownload(audioItem.uri);
                  }
                } else if (itemStatus == CacheState.PLAYING
                    || itemStatus == CacheState.STREAMING) {
                  // A PLAYING or STREAMING record that is not the service's current item of this
                  // playlist is stale and becomes STOPPED.
                  if (!isPlaylistPlaying || !isNowPlaying) {

                    audio136465.audioCacheService.setItemStatus(filename, CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              if (isPlaylistPlaying && isNowPlaying) {
                // Reflect the player state for the now playing item:
                if (audio136465.audioService.isPlaying()) {
                  if (audio136465.audioService.isStreaming()) {
                    audio136465.audioCacheService.setItemStatus(
                        filename, CacheState.STREAMING);
                  } else {
                    audio136465.audioCacheService.setItemStatus(
                        filename, CacheState.PLAYING);
                  }
                  changed = true;
                } else if (audio136465.audioService.isPaused()) {
                  audio136465.audioCacheService.setItemStatus(filename, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
          return changed;
        } else {
          // Without a playback service only the saved and downloaded rules apply; the player-state
          // rules need the service.
          boolean changed = false;
          for (int itemIndex = 0;
              itemIndex < audio136465.playlist.size();
              itemIndex++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = audio136465.playlist.getItem(itemIndex);
            if (audioItem != null) {
              String filename = audioItem.uri;
              if (audio136465.audioCacheService.hasItem(filename)) {
                CacheItem savedItem = audio136465.audioCacheService.getCacheItem(filename);
                if (savedItem.saved) {
                  boolean wantSaved =
                      wifiAvailable
                          && audio136465.audioCacheService != null
                          && savedItem.fileName != null
                          && savedItem.fileName.length() > 0
                          && new File(
                                  audio136465.audioCacheService.getFilePath(savedItem.fileName))
                              .exists();

                  if (!wantSaved) {
                    audio136465.audioCacheService.setItemSaved(filename, false);
                  } else {
                    // An item whose saved state holds needs no change, so the loop moves on
                    // without marking the run changed.
                    continue;
                  }
                  changed = true;
                } else if (savedItem.state == CacheState.DOWNLOADED) {
                  boolean wantSaved =
                      wifiAvailable
                          && audio136465.audioCacheService != null
                          && savedItem.fileName != null
                          && savedItem.fileName.length() > 0
                          && new File(
                                  audio136465.audioCacheService.getFilePath(savedItem.fileName))
                              .exists();

                  if (wantSaved) {
                    audio136465.audioCacheService.setItemSaved(filename, true);
                  } else {
                    audio136465.audioCacheService.setItemStatus(filename, CacheState.NONE);
                  }
                  changed = true;
                } else {
                  continue;
                }
              } else {
                continue;
              }
            } else {
              continue;
            }
          }
          return changed;
        }
      }
      return false;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * The list redraws only when the run finished uncancelled and changed at least one record.
     */
    @Override
    protected final void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed) {
        if (audio136465.recyclerView != null) {
          RecyclerView.Adapter listAdapter = audio136465.recyclerView.getAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Make sure the audioService is stopped if the user presses the home button.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent serviceIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(serviceIntent);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }

  private int toolbarColor;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables the
   * ringtone entry.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

    /**
     * True for a non-null URL that differs from the last failed one, so a null URL also skips the
     * network fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the pending fetch, then on the main thread removes the progress dialog and fills the
     * trackInfo fields from the stream info before showing dialog 2. Artist, album and year are
     * emptied for streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingItem = null;
    if (Audio136465.this.handler != null) {
      Audio136465.this.handler.post(
          new Runnable() {
            @Override
            public void run() {
              Audio136465.this.removeDialog(3);
              {
                // TrackInfo2.empty() is compared by reference. With real info, the title becomes
                // the item title, two line separators, then the song title, and the shoutcast
                // section lists status, listeners and bitrate.
                if (info != null && info != TrackInfo2.empty()) {
                  // With item title "Radio" and song "Tune", the title becomes "Radio", two line
                  // separators, then "Tune"; an empty song title leaves just "Radio".
                  String crlf = System.getProperty("line.separator");
                  Audio136465.this.trackInfoTitle = info.getSongTitle().length() > 0
                      ? (item.title + crlf + crlf + info.getSongTitle()) : item.title;

                  // A non-zero status reads as online; the shoutcast section then lists status,
                  // current and unique listeners, peak, maximum and bitrate, one per line.
                  String onlineStatus = Audio136465.this.getString(
                      info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  Audio136465.this.trackInfoShoutcast = onlineStatus + crlf + Audio136465.this.getString(
                      R.string.metadata_current_listeners,
                      info.currentListeners,
                      info.uniqueListeners) + crlf + Audio136465.this.getString(
                      R.string.metadata_peak_listeners,
                      info.peakListeners) + crlf + Audio136465.this.getString(
                      R.string.metadata_max_listeners,
                      info.maxListeners) + crlf + Audio136465.this.getString(
                      R.string.metadata_bitrate,
                      info.bitrate);
                } else {
                  Audio136465.this.trackInfoTitle = item.title;
                  Audio136465.this.trackInfoShoutcast = "";
                }
                Audio136465.this.trackInfoArtist = "";
                Audio136465.this.trackInfoAlbum = "";
                Audio136465.this.trackInfoYear = "";
                Audio136465.this.trackInfoDescription = item.description;
              }
              Audio136465.this.trackInfoScrollY = 0;
              // The flag is set before showDialog so onPrepareDialog fills the views instead of
              // skipping them.
              Audio136465.this.showingTrackInfo = true;
              Audio136465.this.showDialog(2);
              Audio136465.this.isNewHtml(item.uri);
            }
          });
    }
  }

}
