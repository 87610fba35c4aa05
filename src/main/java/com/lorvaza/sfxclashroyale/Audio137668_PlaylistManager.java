/*
 * Runs playlist work requested by intents on the IntentService worker thread, one request at a
 * time: loading a playlist file, expanding the current playlist with tracks from string-array
 * resources, and saving it. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers isLoading, isExpanding and isSaving can read progress
 * from any context without the service. Outcomes go out as local broadcasts carrying the filename,
 * the playlist id or the status name. A successful load or expansion stores the playlist in a
 * static field that getCurrentPlaylist reads. Cancellation arrives through onStartCommand on the
 * main thread and marks the running loader or expander so the worker sees it.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the outcome through local broadcasts.
 */
public class Audio137668_PlaylistManager extends IntentService {

  private static final String PLAYLIST_MANAGER_PREFS = "com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager";
  /**
   * Action and broadcast names share the getActionPrefix prefix, while the extra keys below use a
   * separate fixed prefix.
   */
  static final String ACTION_LOAD = getActionPrefix()
      + "action.LOAD";
  static final String ACTION_EXPAND = getActionPrefix()
      + "action.EXPAND";
  static final String ACTION_CANCEL = getActionPrefix()
      + "action.CANCEL";
  static final String ACTION_SAVE = getActionPrefix()
      + "action.SAVE";
  static final String BROADCAST_ERROR = getActionPrefix()
      + "broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
      + "broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
      + "broadcast.PLAYLIST_SAVED";
  static final String EXTRA_PARAM_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.PLAYLIST_ID";
  static final String EXTRA_PARAM_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.FILENAME";
  static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PARAM_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.FILES_RES_ID";
  static final String EXTRA_PARAM_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.TITLES_RES_ID";
  static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_PARAM_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager."
      + "extra.STATUS";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Static, so the playlist outlives the service instance that loaded it; it is set after a
   * successful load or expansion and read by getCurrentPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy cancel these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  // Used to deliver local broadcasts
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast read it
   * for their status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by ACTION_CANCEL in onStartCommand; no code clears it, so it stays true for the rest of
   * this service instance's life.
   */
  private volatile boolean cancelled;

  public Audio137668_PlaylistManager() {
    super(Audio137668_PlaylistManager.class.getSimpleName());
  }

  /**
   * Returns an intent that loads the playlist stored in the given file.
   *
   * @param context  the context in which to create the intent
   * @param filename the name of the playlist file
   * @return An {@link android.content.Intent} to pass to {@link
   *         android.content.Context#startService(android.content.Intent)}.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio137668_PlaylistManager.class);
    intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, overriding the one-day default
    // used when the extra is absent.
    intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the {@link Playlist} loaded from the given file, or null if it
   * cannot be loaded, is too old or loading was cancelled.
   *
   * @param filename        the name of the playlist file
   * @param maxAgeMillisecs the maximum accepted age of the stored playlist, or
   *                        0 or less for no limit
   * @return the loaded {@link Playlist} or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Kept in the field rather than a local, so a cancel from onStartCommand or onDestroy can mark
    // this loader while load runs.
    playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistStore != null) {
      try {
        // Taken before loading, so the age counts from when the request began rather than from
        // when reading finished.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          long age = now - playlistStore.timestamp;
          // With a limit set, a timestamp in the future (negative age) is also stale. Example: a
          // limit of 86400000 and a playlist saved 90000000 ms earlier give an age of 90000000,
          // which exceeds the limit, so the status is STALE and null is returned.
          if (maxAgeMillisecs > 0
              && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistStore.getPlaylist(this);
            // getPlaylist can itself fail, so hasFailed is checked again; AudioService is notified
            // even in that case.
            setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
                    : PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!playlistStore.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } // else loading was cancelled or interrupted
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus and gives UNKNOWN when none was ever written. A stored
   * name that matches no PlaylistStatus constant makes Enum.valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status =
          PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Returns the prefix used by the action and broadcast constants of
   * {@link Audio137668_PlaylistManager}.
   *
   * @return the prefix used by the action and broadcast constants
   */
  public static String getActionPrefix() {
    return "com.lorvaza.sfxclashroyale.Audio137668.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    // broadcast that carries whatever filename was given.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);

      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field while status is SAVING, which makes onDestroy leave this save running.
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore != null) {
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Updates the field and persists the name with commit, which writes synchronously, so a
   * readStatus call made right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename,
      String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is whatever was set just before the call, and it tells receivers which step
    // failed.
    broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too, since an expansion can
   * be followed by a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Get the LocalBroadcastManager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Don't interrupt the saving of the playlist
    if (status != PlaylistStatus.SAVING && playlistStore != null
        && (playlistStore.isPending() || playlistStore.isRunning())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.isRunning() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic. So,
   * if this code takes a long time, it will hold up other requests to the same
   * IntentService, but it will not hold up anything else. When all requests
   * have been handled, the IntentService stops itself.
   *
   * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so isLoading reports true as soon
        // as the worker picks up the request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra(EXTRA_PARAM_FILENAME);
        // Defaults to one day
        final long maxAgeMillisecs = intent
            .getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                86400000L);
        // A missing or empty filename fails before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Load the playlist then broadcast appropriate outcome
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Any cancel flag, whether on the service, the loader or the expander, turns the outcome
        // into CANCELLED_LOADING instead of a loaded or not-loaded broadcast, even when a playlist
        // was read.
        if (!cancelled
            && (playlistStore == null || !playlistStore.isCancelled())
            && (playlistExpander == null || !playlistExpander
            .isCancelled())) {

          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting so receivers calling getCurrentPlaylist see the new
            // playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID,
                playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
            broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING is set before the null check, so isExpanding, isLoading and isSaving all
        // report true while this request runs.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = loadedPlaylist;
        // Only proceed if there is a loaded playlist to expand
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is captured up front for the error broadcasts sent after expansion.
        String tempSafePlaylistId = currentPlaylist.id;

        // Extract expansion parameters
        final int playlistFilesResId = intent
            .getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        final int playlistTitlesResId = intent
            .getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        final int playlistTrackDescriptionsResId = intent
            .getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        final int playlistTrackDataResId = intent
            .getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        String saveFilename = intent
            .getStringExtra(EXTRA_PARAM_FILENAME);
        // Saving runs only when the flag extra is true and the filename is not empty; a missing
        // filename still enables it, and savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(saveFilename)
            && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // Re-expand the current playlist re-using the playlist id and
            // browse id
            playlistExpander = new Playlist.PlaylistExpander(
                currentPlaylist.id,
                currentPlaylist.name);
            if (playlistExpander != null) {
              final String[] filenames = res
                  .getStringArray(playlistFilesResId);
              final String[] titles = res
                  .getStringArray(playlistTitlesResId);
              final String[] descriptions = res
                  .getStringArray(playlistTrackDescriptionsResId);
              final String[] trackTypes = res
                  .getStringArray(playlistTrackDataResId);

              playlistExpander.description = currentPlaylist.description;
              playlistExpander.author = currentPlaylist.author;
              playlistExpander.artwork = currentPlaylist.artwork;
              playlistExpander.version = currentPlaylist.version;
              expandedPlaylist = playlistExpander.addTracks(filenames, titles,
                  descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives during addTracks or build is checked after the work is done, so
        // any result is discarded and CANCELLED_EXPANDING is reported.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, tempSafePlaylistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the broadcast goes out, and loadedPlaylist is replaced
          // before sending, so receivers calling getCurrentPlaylist see the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = expandedPlaylist;
            broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID,
                expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          if (saveAfterExpanding) {
            // savePlaylist sends its own PLAYLIST_SAVED or error broadcast and moves the status to
            // SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, saveFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, tempSafePlaylistId);
          return;
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent
            .getStringExtra(EXTRA_PARAM_FILENAME);
        // savePlaylist sets SAVING again or ERROR_SAVING, and it saves whichever playlist is
        // shared at this moment, whether it came from a load, an expansion or setCurrentPlaylist.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is still busy with an earlier request instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf asks the service to stop; the intent still goes to super.onStartCommand, so it
        // is queued and reaches onHandleIntent, where ACTION_CANCEL does nothing.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
