/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A cancel request is handled at once in onStartCommand
 * on the main thread instead of waiting in the queue. Every step records a PlaylistStatus, both in
 * a field and in SharedPreferences, so other components can read it through the static helpers
 * without a service instance. The static currentPlaylist is the shared hand-off: a successful load
 * or expand replaces it, and expand and save read it. AudioService is told about each loaded or
 * expanded playlist.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService is responsible for loading, expanding and saving playlists in background threads,
 * communicating its results back to the rest of the app using Local Broadcast Intents.
 */
public class Audio137663_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with this prefix; getActionPrefix exposes it so other
   * classes can build or match those strings.
   */
  private static final String ACTION_PREFIX =
      "com.lorvaza.sfxclashroyale.Audio137663"
      + ".PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Extras use a different prefix from actions (it has no Audio137663 segment), so receivers
   * should use these constants rather than rebuild the names.
   */
  protected static final String EXTRA_PREFIX =
      "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
  /**
   * Key under which setStatus stores the enum name() and from which readStatus parses it back with
   * valueOf.
   */
  private static final String STATUS = "STATUS";
  public static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
  static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale" +
      ".Audio137663.PlaylistManager";

  /**
   * Set by ACTION_CANCEL on the main thread and read on the worker thread, hence volatile; nothing
   * resets it, so every later load or expand handled by the same instance reports cancellation.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last setStatus value; broadcastError and broadcastPlaylistNotLoaded copy it into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives each service instance; it is read and written without synchronization
   * from the worker thread and through the static accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy cancel these tasks from the main thread while
   * the worker uses them; fileTask holds the loader for loads and also for saves.
   */
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile Playlist.PlaylistLoader fileTask;

  /**
   * Builds an intent that loads the playlist from the given file, whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio137663_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check in loadPlaylist, which applies only when the
    // value is above 0; an intent without this extra gets the one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads preferences rather than the field, so it works without a running instance and still
   * shows the last status after the service has stopped; a missing key yields UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any job runs, because every result and error is sent through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // if an async task is still running, cancel it
    if (status != PlaylistStatus.SAVING) {
      if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
        fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because onHandleIntent would only see it after the current job
      // ends. The intent still goes to super and is queued, but onHandleIntent has no branch for
      // it, so nothing more happens.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (fileTask != null) {
          fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public Audio137663_PlaylistManager() {
    super("Audio137663_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // one day by default
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after the load returns. Any of the three flags turns the
          // result into CANCELLED_LOADING, even if loadPlaylist had already set FRESH and notified
          // AudioService.
          if (cancelled
              || (fileTask != null
                  && fileTask.isCancelled()) || (expandTask != null
                      && expandTask.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null/*playlistId*/);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
              }
            } else {
              // loadPlaylist has already stored the reason (STALE, NOT_FOUND or ERROR_LOADING),
              // and this broadcast carries it in EXTRA_STATUS.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null/*playlistId*/);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the playlist from an earlier load; without one it reports
        // ERROR_EXPANDING with no filename or id.
        Playlist tmpPlaylist = currentPlaylist;
        if (tmpPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null/*filename*/, null/*playlistId*/);
          return;
        }
        // The id is captured first so that error broadcasts still name this playlist after
        // currentPlaylist changes.
        String tmpPlaylistId = tmpPlaylist.id;
        // Callers must supply all four string-array ids; a missing one defaults to 0, which is not
        // a valid resource id, and getStringArray then throws Resources.NotFoundException.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // An empty filename disables saving after expanding; a null one does not, and savePlaylist
        // then rejects it with ERROR_SAVING.
        if (!"".equals(extraFilename)) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        final String extraFilenameNotNull = extraFilename;
        final boolean saveAfterExpandingFinal = saveAfterExpanding;
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null/*filename*/, tmpPlaylist.id/*playlistId*/);
          return;
        } else {
          if (tmpPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the current playlist's id, title, author, description,
              // artwork and category; addTracks adds the four resource arrays, and build() returns
              // the new playlist.
              expandTask = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
              if (expandTask != null) {
                String[] originalFiles = resources.getStringArray(filesResId);
                String[] originalTitles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expandTask.author = tmpPlaylist.author;
                expandTask.description = tmpPlaylist.description;
                expandTask.artwork = tmpPlaylist.artwork;
                expandTask.category = tmpPlaylist.category;
                playlist = expandTask.addTracks(originalFiles, originalTitles,
                    descriptions, trackTypes).build();
              }
            }
          }
        }
        // Checked again after addTracks() because a cancel can arrive from onStartCommand or
        // onDestroy while expansion runs.
        if (expandTask != null && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null/*filename*/, tmpPlaylistId/*playlistId*/);
        } else if (playlist != null) {
          final Playlist expandedPlaylist = playlist;

          // AudioService is notified with the expanded playlist, before
          // currentPlaylist is replaced.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            
            // send result
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // store as the current playlist
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          // The save runs synchronously after the EXPANDED broadcast, so status goes EXPANDED,
          // then SAVING, then SAVED or ERROR_SAVING.
          if (saveAfterExpandingFinal) {
            savePlaylist(expandedPlaylist, extraFilenameNotNull);
          }
        } else {
          // Reached when no playlist was built, for example when getResources returned null.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null/*filename*/, tmpPlaylistId/*playlistId*/);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current when the job runs, not when the intent was sent.
        final Playlist playlistToSave = currentPlaylist;
        final String filenameOfPlaylistToSave = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filenameOfPlaylistToSave);
      }
    }
  }

  /**
   * commit() writes synchronously, so a readStatus call made right after this sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell cancellation from failure by EXTRA_STATUS; the filename and id extras appear
   * only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns null on cancellation, failure, staleness, a missing file or an IO error, and sets the
   * matching status; on cancellation the status stays LOADING until onHandleIntent sets
   * CANCELLED_LOADING. For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
   * age exceeds the limit and the result is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // load and return it
    Playlist playlist = null;
    fileTask = new Playlist.PlaylistLoader();
    if (fileTask != null) {
      try {
        // now is read before loading, so time spent reading the file does not count toward the
        // age.
        final long now = System.currentTimeMillis();
        // fileTask is executed synchronously in this background thread
        fileTask.load(this, filename);
        if (fileTask.isCancelled() || fileTask.hasFailed()) {
          if (!fileTask.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // err on the side of biasing toward freshness
        final long age = now - fileTask.timestamp;
        if (maxAgeMillisecs > 0) {
          // A negative age (a timestamp later than now) is treated as stale too.
          if (age < 0 || age > maxAgeMillisecs) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        }
        // getPlaylist can fail on its own, so hasFailed is checked again; AudioService is notified
        // before onHandleIntent checks for cancellation.
        playlist = fileTask.getPlaylist(this);
        setStatus(fileTask.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return playlist;
  }

  /**
   * Save specified playlist to specified filename.
   */
  private void savePlaylist(Playlist playlistToSave, String filenameOfPlaylistToSave) {
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; so does an
    // IOException from save.
    if (playlistToSave != null && filenameOfPlaylistToSave != null
        && !"".equals(filenameOfPlaylistToSave)) {
      setStatus(PlaylistStatus.SAVING);
      // fileTask holds the saver, and onDestroy leaves it running while status is SAVING.
      fileTask = new Playlist.PlaylistLoader(playlistToSave);
      if (fileTask == null) {
        return;
      }
      // fileTask is executed synchronously in this thread
      try {
        fileTask.save(this, filenameOfPlaylistToSave);

        setStatus(PlaylistStatus.SAVED);
        
        // send result
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filenameOfPlaylistToSave);
        
        broadcaster.sendBroadcast(broadcastIntent);
        
        // Returning here skips the error tail below, which every failed path reaches.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filenameOfPlaylistToSave, null/*playlistId*/);
  }

  /**
   * Callers pass only a non-null playlist; currentPlaylist is replaced before the broadcast so
   * receivers see it.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    // send result
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // store as the current playlist
    currentPlaylist = playlist;
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    // send result
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
