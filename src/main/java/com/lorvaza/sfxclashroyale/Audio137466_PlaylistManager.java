package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**********************************************************************************************************************
 ** Background service that loads, expands and saves playlists and reports the results through local broadcasts.
 *********************************************************************************************************************/
public class Audio137466_PlaylistManager extends IntentService {
  /**
   * Status is persisted here so readStatus() can be read by other components after this service
   * instance has been destroyed.
   */
  public static final String SHARED_PREFERENCES_NAME = "com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager";
  /**
   * Only setStatus() writes this key, always as a PlaylistStatus name, because readStatus() parses
   * it back with valueOf().
   */
  private static final String STATUS_KEY = "STATUS";

  public static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILESRESID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLESRESID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONSRESID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACKTYPEsRESID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAXAGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

  public static final String BROADCAST_ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.";
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Static so the playlist outlives the short-lived service instance. LOAD and EXPAND replace it,
   * and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * The fields below are volatile because onStartCommand() and onDestroy() run on the main thread
   * while onHandleIntent() runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared. The same path calls stopSelf(), so it lasts for
   * the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio137466_PlaylistManager() {
    super("Audio137466_PlaylistManager");
  }

  /******************************************************************************************************************
   ** Creates an intent that loads the playlist from a file without any age limit.
   *
   * @param context  The calling context.
   * @param filename The filename.
   * @return the Intent
   *****************************************************************************************************************/
  static Intent createLoadIntent(android.content.Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio137466_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero means no age limit in loadPlaylist(). A load intent without this extra defaults to one
    // day instead.
    intent.putExtra(EXTRA_MAXAGE_MILLISECS, (long)0);

    return intent;
  }

  /******************************************************************************************************************
   ** Loads a playlist from a file.
   *
   * @param filename The filename.
   * @param cutoff   The maximum age of the file contents in milliseconds; zero or less means no limit.
   * @return the playlist, or null if it is missing, stale, cancelled or could not be read
   *****************************************************************************************************************/
  private Playlist loadPlaylist(String filename, long cutoff) {
    Playlist playlist = null;

    // Kept in the field rather than a local so that a cancel intent or onDestroy() can mark this
    // loader cancelled while it reads.
    this.loader = new Playlist.PlaylistLoader();

    if (this.loader != null) {
      try {
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        // If the loader was cancelled, neither branch runs: the result is null and the status
        // stays LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) { // If not cancelled...
          long age = now - loader.timestamp; // How old the contents are in the file

          // Example: with cutoff 86400000 (one day), a header written 90000000 ms ago is STALE. A
          // timestamp in the future gives a negative age, which is also STALE unless cutoff <= 0.
          if ((cutoff <= 0) || ((age >= 0) && (age <= cutoff))) { // The contents of the file are recent enough...
            playlist = loader.getPlaylist(this);

            this.setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                    : PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent() sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else { // The contents of the file are too old...
            playlist = null;

            this.setStatus(PlaylistStatus.STALE);
          }
        }
        else if (!loader.isCancelled()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is caught ahead of its superclass IOException, so a missing file
        // reports NOT_FOUND and not ERROR_LOADING.
        playlist = null;

        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        playlist = null;

        this.setStatus(PlaylistStatus.ERROR_LOADING);

        e.printStackTrace();
      }
    }

    return playlist;
  }

  /******************************************************************************************************************
   ** Reads the last stored status.
   *
   * @param context The calling context.
   * @return the status
   *****************************************************************************************************************/
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
      // valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /************************************************************************************
   ** Returns the prefix of the broadcast actions.
   *
   * @return the action prefix
   ************************************************************************************/
  public static String getActionPrefix() {
    return BROADCAST_ACTION_PREFIX;
  }

  /******************************************************************************************************************
   ** Sets the current playlist.
   *
   * @param playlist the playlist Playlist
   *****************************************************************************************************************/
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /******************************************************************************************************************
   ** Saves the playlist to a file and broadcasts the result.
   *
   * @param playlist The playlist.
   * @param filename The filename.
   *****************************************************************************************************************/
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
    if ((playlist != null) && ((filename != null) && (!"".equals(filename)))) {
      this.setStatus(PlaylistStatus.SAVING);

      // This replaces the shared loader field. onDestroy() leaves it alone while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);

          // The status is set before the broadcast so that a receiver calling readStatus() already
          // sees SAVED.
          this.setStatus(PlaylistStatus.SAVED);

          // Success!
          Intent broadcast = new Intent();

          broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);

          this.broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
          this.setStatus(PlaylistStatus.ERROR_SAVING);

          e.printStackTrace();

          // broadcastError() sends this.status, so the status must be set before it is called.
          this.broadcastError(filename, null);
        }
      }
    }
    else {
      this.setStatus(PlaylistStatus.ERROR_SAVING);

      this.broadcastError(filename, null);
    }
  }

  /******************************************************************************************************************
   ** Sets the status and stores it in the shared preferences.
   *
   * @param newStatus The new operational status.
   *****************************************************************************************************************/
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;

    SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(STATUS_KEY, newStatus.name());
        // commit() writes synchronously on this worker thread, so the status is stored before any
        // broadcast that follows. Its result is ignored.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error together with the current status.
   *
   * @param audioTrack the filename, or null.
   * @param resId the playlist id, or null.
   */
  private void broadcastError(String audioTrack, String resId) {
    Intent broadcast = new Intent();

    broadcast.setAction(BROADCAST_ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the failure status first, because that is what receivers get here.
    broadcast.putExtra(EXTRA_STATUS, this.status.name());

    if (audioTrack != null) {
      broadcast.putExtra(EXTRA_FILENAME, audioTrack);
    }

    if (resId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, resId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }

  /******************************************************************************************************************
   ** Returns the current playlist.
   *
   * @return the current playlist
   *****************************************************************************************************************/
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Tells whether a playlist is being expanded.
   *
   * @param context The calling context.
   * @return boolean
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /******************************************************************************************************************
   ** Tells whether a playlist is being loaded or expanded.
   *
   * @param context The calling context.
   * @return boolean
   *****************************************************************************************************************/
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    // EXPANDING counts as loading, and it also counts as saving in isSaving(), because an expand
    // can end with a save.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /******************************************************************************************************************
   ** Tells whether a playlist is being saved or expanded.
   *
   * @param context The calling context.
   * @return boolean boolean value indicating that the condition was met.
   *****************************************************************************************************************/
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /******************************************************************************************************************
   ** Called when the service is first created.
   *****************************************************************************************************************/
  @Override
  public void onCreate() {
    super.onCreate();

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /******************************************************************************************************************
   ** Called when the service is destroyed; cancels running operations.
   *****************************************************************************************************************/
  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is the one writing the file, so it is left to finish.
    if (this.status != PlaylistStatus.SAVING /* A running save is not cancelled */) {
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) { // Cancel the ongoing load.
        // The state is set directly. The load path detects this through isCancelled().
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  /******************************************************************************************************************
   ** Handles the load, expand and save actions.
   *
   * @param intent The intent for the current action.
   *****************************************************************************************************************/
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) { // Action is to load a playlist.
        this.setStatus(PlaylistStatus.LOADING);

        // Find/seek the file to load.
        final String audioTrack = intent.getStringExtra(EXTRA_FILENAME);

        // Maximum age of the file contents.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAXAGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if (audioTrack != null && !"".equals(audioTrack)) {
          Playlist playlist = loadPlaylist(audioTrack, maxAgeMillisecs); // Load the playlist

          // Cancellation is checked after the load returns. A cancelled load gives
          // CANCELLED_LOADING and an error broadcast instead of a not-loaded broadcast.
          if (!this.cancelled && ((this.loader == null) || (!this.loader.isCancelled())) &&
              ((this.expander == null) || (!this.expander.isCancelled()))) {
            if (playlist != null) // Load success!
            {
              if (playlist != null) {
                // Notify anyone who cares that the playlist loaded.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // The current playlist is replaced only when a load succeeds.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, audioTrack);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                this.broadcastManager.sendBroadcast(broadcast);
              }
            }
            else { // Load failed.
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Receivers learn the reason from the status: STALE, NOT_FOUND or ERROR_LOADING.
              broadcast.putExtra(EXTRA_STATUS, this.status.name());

              broadcast.putExtra(EXTRA_FILENAME, audioTrack);

              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);

            this.broadcastError(audioTrack, null);
          }
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);

          this.broadcastError(audioTrack, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) { // Action is to expand the currently loaded raw playlist.
        this.setStatus(PlaylistStatus.EXPANDING);

        Playlist currentLoadedPlaylist = Audio137466_PlaylistManager.getCurrentPlaylist();

        if (currentLoadedPlaylist != null) {
          String currentPlaylistId = currentLoadedPlaylist.id;
          Playlist playlist = null;

          // Get the resource ID for the list of file names to load.
          int filesResId = intent.getIntExtra(EXTRA_FILESRESID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLESRESID, 0);

          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONSRESID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPEsRESID, 0);
          String audioTrack = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test and then makes savePlaylist() report ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(audioTrack)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true);

          // The cancel flag is checked only once, before the expansion starts.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            this.broadcastError(null, currentLoadedPlaylist.id);

            return;
          }
          else if (currentLoadedPlaylist != null) {
            Resources appResources = getResources();

            if (appResources != null) {
              // Kept in the field so a cancel intent can reach the expander while addTracks() runs.
              this.expander = new Playlist.PlaylistExpander(currentLoadedPlaylist.id, currentLoadedPlaylist.name);

              if (this.expander != null) {
                // Each id must name a string-array resource. getStringArray() throws
                // Resources.NotFoundException otherwise, including for the default 0.
                String[] audioTracks = appResources.getStringArray(filesResId);
                String[] Titles = appResources.getStringArray(titlesResId);
                String[] Descriptions = appResources.getStringArray(descriptionsResId);
                String[] TrackTypes = appResources.getStringArray(trackTypesResId);

                Playlist.PlaylistExpander expander = this.expander;

                expander.author = currentLoadedPlaylist.author;
                expander.genre = currentLoadedPlaylist.genre;
                expander.description = currentLoadedPlaylist.description;
                expander.language = currentLoadedPlaylist.language;

                playlist = expander.addTracks(audioTracks, Titles, Descriptions, TrackTypes).build();
              }
            }
          }

          // A cancellation during addTracks() wins even if a playlist was built.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            this.broadcastError(null, currentPlaylistId);
          }
          else if (playlist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);

            // Notify the audio service about the expanded raw playlist.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              this.broadcastManager.sendBroadcast(broadcast);
            }

            if (saveAfterExpanding == true) {
              // Saves the expanded playlist. The status goes EXPANDED, then SAVING, then SAVED or
              // ERROR_SAVING.
              this.savePlaylist(playlist, audioTrack);
            }
          }
          else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);

            this.broadcastError(null, currentPlaylistId);
          }
        }
        else {
          // Nothing is loaded, so there is no playlist id to report.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);

          this.broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        // Get the current playlist and filename to save the current playlist to...

        Playlist playlist = Audio137466_PlaylistManager.getCurrentPlaylist();
        String audioTrack = intent.getStringExtra(EXTRA_FILENAME);

        this.savePlaylist(playlist, audioTrack);
      }
      else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand().
      }
    }
  }

  /******************************************************************************************************************
   ** Cancels the running operations and stops the service when a cancel intent arrives.
   *
   * @param intent   The intent.
   * @param flags    The start flags.
   * @param startId The start id.
   * @return the started CommandResult
   *****************************************************************************************************************/
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued. Cancelling therefore reaches the loader
    // or expander of an intent still being handled on the worker thread.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) { // Cancelling the current operation...
      this.cancelled = true;

      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null) {
        this.expander.cancel();
      }

      // stopSelf() without a start id stops the service even when intents are still queued, and
      // onDestroy() then runs.
      this.stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
