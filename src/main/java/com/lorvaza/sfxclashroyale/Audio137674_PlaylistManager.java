/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, with the intent action choosing the step. Each step records a PlaylistStatus
 * through setStatus. That status is kept in a field and also committed to SharedPreferences, so
 * the static helpers such as isLoading can read it from any ContextWrapper. Results go out as
 * local broadcasts. The static loadedPlaylist holds the last loaded or expanded playlist, and
 * EXPAND and SAVE work on it, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on
 * in onStartCommand, which sets flags that the worker checks after each long step.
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

public class Audio137674_PlaylistManager extends IntentService {
  // Actions
  static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  // Extras
  static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  // Broadcast actions
  static final String BROADCAST_PREFIX = "com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
   * mirrors the value last committed to preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by onStartCommand on the main thread and read by the worker. Nothing shown resets it,
   * so once set it stays true for this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a single service instance and is shared by all queued intents. It is
   * also the value returned by getCurrentPlaylist.
   */
  private static Playlist loadedPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Audio137674_PlaylistManager() {
    super("Audio137674_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent. A max age of 0 turns off the staleness check in loadPlaylist,
   * which applies only when maxAge > 0. An intent with no max-age extra gets a one-day default in
   * onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,
                               null, // uri
                               context,
                               Audio137674_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist or null, leaving the reason in status. A cancel leaves the status
   * unchanged. Failure gives ERROR_LOADING or NOT_FOUND, and an age beyond maxAge gives STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    PlaylistStatus errorStatus = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before loading, so the age is measured from the start of this load
        // attempt.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancel returns null without touching the status, so it stays as the caller set it
        // (LOADING in onHandleIntent); a failed load is marked ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (!loader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        } else {
          final long age = now - loader.timestamp;
          // Example: maxAge is 86,400,000 ms and the timestamp is 25 hours old, so age is
          // 90,000,000 ms and the result is STALE. A timestamp in the future gives a negative age
          // and is also treated as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } else {
            playlist = loader.getPlaylist(this);
            // getPlaylist can itself fail, so hasFailed is checked again. AudioService is notified
            // even when the result is ERROR_LOADING.
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
        }
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only reached after one of the two catches, so errorStatus is set by this point.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when the key was never written. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager", 0);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null filename or an empty filename skips saving and falls through to
   * ERROR_SAVING plus an error broadcast. A successful save ends with SAVED and a PLAYLIST_SAVED
   * broadcast that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused as the saver, which is why onDestroy leaves it alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a readStatus call made right after this one sees the new
   * value. Callers must not pass null, because name() is called on the status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status is copied into the intent, so callers set the failure status first and then
   * call this.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading, so isLoading is true for both steps.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is the saver from savePlaylist and is not marked cancelled. The
    // expander, by contrast, is cancelled whenever it is running or pending.
    if (status != PlaylistStatus.SAVING) {
      // Cancel the playlist loader
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    // Cancel the playlist expander
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before any work, so isLoading is already true while the file is being
        // read.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the extra is
        // absent.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Any of the three cancellation signals ends the load with CANCELLED_LOADING and an
          // error broadcast, even if a playlist was loaded.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (loader != null && loader.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // The expander field may still hold one from an earlier EXPAND handled by this same
          // instance.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          
          if (playlist != null) {
            if (playlist != null) {
              final Intent i2 = new Intent();
              i2.setAction(BROADCAST_PLAYLIST_LOADED);
              i2.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers calling getCurrentPlaylist get this
              // playlist.
              loadedPlaylist = playlist;
              i2.putExtra(EXTRA_FILENAME, filename);
              i2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i2);
            }
          } else {
            final Intent i2 = new Intent();
            i2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i2.addCategory(Intent.CATEGORY_DEFAULT);
            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
            i2.putExtra(EXTRA_STATUS, status.name());
            i2.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i2);
          }
        } else {
          // A null or empty filename never reaches loadPlaylist.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four resource ids default to 0 when missing. getStringArray throws
          // Resources.NotFoundException for an id that does not exist, so callers must supply
          // every one.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving after expansion. A null filename does not; it
          // reaches savePlaylist and ends as ERROR_SAVING.
          boolean saveAfterExpanded = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The expanded playlist inherits the source playlist's metadata, so only its
                // tracks come from the resource arrays.
                expander.name = playlist.name;
                expander.description = playlist.description;
                expander.folder = playlist.folder;
                expander.author = playlist.author;

                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expanded != null) {
            // Notify the audio service
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
              final Intent i2 = new Intent();
              i2.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i2.addCategory(Intent.CATEGORY_DEFAULT);
              // loadedPlaylist is replaced before the broadcast, so receivers and a following SAVE
              // see the expanded playlist.
              loadedPlaylist = expanded;
              i2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(i2);
            }

            if (saveAfterExpanded) {
              // The save runs on the same worker call, so its SAVING, SAVED or ERROR_SAVING status
              // replaces EXPANDED.
              savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again when its input passes the check; this early set covers
        // the case where it does not.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This runs on the main thread as soon as the intent arrives, not after the queued work. That
    // lets a cancel reach a load or expansion already in progress. The cancel intent is still
    // passed on to super and queued, and onHandleIntent does nothing with it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
