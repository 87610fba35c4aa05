/*
 * Runs queued playlist jobs on an IntentService worker thread: it loads a saved playlist, expands
 * the current playlist with tracks from string-array resources, and saves it. onHandleIntent picks
 * the job from the intent action. Each job records its progress through setStatus, which keeps the
 * status in a field and also commits it to SharedPreferences, so the static helpers can read it
 * from any component. Results go out as local broadcasts carrying the status, filename or playlist
 * id. A loaded or expanded playlist is kept in a static field that the expand and save jobs read,
 * so a load or setCurrentPlaylist must come first.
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

public class Audio133882_PlaylistManager extends IntentService {

  /**
   * Holds the loader of the current load or save so that onStartCommand and onDestroy, which run
   * on the main thread, can mark it cancelled; volatile makes that change visible to the worker
   * thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and checked by the running LOAD and EXPAND jobs after their main
   * work finishes.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate, which runs before any intent is delivered, so every send after that has
   * a manager.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Static, so it holds the last loaded or expanded playlist across jobs and service instances in
   * the same process.
   */
  private static Playlist currentPlaylist;

  public Audio133882_PlaylistManager() {
    super("Audio133882_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a save of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
        Audio133882_PlaylistManager.class);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, finds no file or finds a stale save. Status is
   * left at LOADING only when the loader reports cancelled without throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // Kept in the field rather than a local so a CANCEL arriving mid-load can reach this loader.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }

    try {
      long startTimeMillis = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) {
        // Loading was cancelled or did not complete.
        if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      // Age of the save at the start of the load; for example, a start of 1,000,000 ms and a
      // timestamp of 900,000 ms give 100,000, which is within the 86,400,000 ms default, while a
      // timestamp later than the start gives a negative diff and is treated as STALE.
      long diff = startTimeMillis - loader.timestamp;
      if (maxAgeMillis > 0) {
        if ((diff < 0) || (diff > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
      }
      playlist = loader.getPlaylist(this);
      // The loader can also fail inside getPlaylist, so its failure flag is checked again here
      // before the status is chosen.
      setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus last committed; UNKNOWN is returned while no status has been
   * stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = null;
    prefs = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String storedStatus = prefs.getString("STATUS", status.name());
        status = PlaylistStatus.valueOf(storedStatus);
      }
    }
    return status;
  }

  /**
   * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD".
   */
  public static String getActionPrefix() {
    return "com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
   * broadcast, and nothing is written.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces the loader field with one that wraps the playlist; because the status is already
    // SAVING, onDestroy will not mark this loader cancelled.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
      broadcaster.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes the preference synchronously, so readStatus in another component sees the new
   * status as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = null;
    prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Attaches the current status name so receivers can tell which failure or cancellation happened;
   * the filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the stored status rather than the field, so callers need no reference to the
   * running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any objects that are currently loading or saving the playlist.
    if (status != PlaylistStatus.SAVING && loader != null) {
      // A loader or expander that is still pending or running is flagged so the worker thread can
      // stop; a save in progress is left to finish.
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * IntentService runs one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never
   * overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String fileName =
            intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

        // An intent without this extra gets 24 hours, which is 86,400,000 ms.
        final long maxAgeMillis =
            intent
                .getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);

        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }

        final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation takes precedence over whatever loadPlaylist returned, so receivers get
        // CANCELLED_LOADING rather than a loaded playlist.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          // Loading or expanding was cancelled.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }

        if (loadedPlaylist == null) {
          Intent noPlaylistIntent = new Intent();
          noPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
          noPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
          noPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
          broadcaster.sendBroadcast(noPlaylistIntent);
          return;
        }

        if (loadedPlaylist != null) {
          Intent newPlaylistIntent = new Intent();
          newPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Publishing the playlist here is what lets later EXPAND and SAVE intents work on it.
          currentPlaylist = loadedPlaylist;
          newPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
          newPlaylistIntent
              .putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          broadcaster.sendBroadcast(newPlaylistIntent);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the static current playlist, so a playlist must already be loaded or
        // set.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        final String playlistId = playlist.id;

        // The caller must supply all four resource ids: a missing extra gives 0, which is not a
        // valid resource id, and getStringArray throws Resources.NotFoundException for it.
        final int filesResId =
            intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);

        final int titlesResId =
            intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);

        final int descriptionsResId =
            intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        final int trackTypesResId =
            intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

        // A save follows only when the boolean extra is true. A null filename still passes the
        // empty-string test, but savePlaylist then rejects it with ERROR_SAVING.
        final boolean savePlaylistAfterExpanding =
            !"".equals(fileName)
                && intent.getBooleanExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

        Playlist expandedPlaylist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the current playlist's id and title, and the lines below
            // copy the rest of its metadata before the four parallel arrays are added as tracks.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              final String[] fcsFileNames = resources.getStringArray(filesResId);
              final String[] trackTitles = resources.getStringArray(titlesResId);
              final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

              expander.description = playlist.description;
              expander.author = playlist.author;
              expander.category = playlist.category;
              expander.artwork = playlist.artwork;

              expandedPlaylist =
                  expander.addTracks(fcsFileNames, trackTitles, trackDescriptions, trackTypeNames)
                      .build();
            }
          }
        }

        // A CANCEL that arrives while tracks are being added is seen here, after build, and it
        // overrides the built result.
        if (expander != null && expander.isCancelled()) {
          // The user cancelled the expansion.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            Intent newPlaylistIntent = new Intent();
            newPlaylistIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
            // version.
            currentPlaylist = expandedPlaylist;
            newPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id);
            broadcaster.sendBroadcast(newPlaylistIntent);
          }
          if (savePlaylistAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // Saves whatever playlist is current; with none set, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final Playlist playlist = currentPlaylist;

        final String fileName =
            intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, fileName);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL acts at once rather than
   * waiting behind the running job.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Cancel any running load or expansion.
        cancelled = true;
        // Setting the state directly lets the worker's isCancelled checks see the cancellation.
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The CANCEL intent is still passed on and queued, which is why onHandleIntent has an empty
    // branch for it.
    return super.onStartCommand(intent, flags, startId);
  }

}
