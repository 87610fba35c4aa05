/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying a file name, a playlist id or a status
 * name. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so the static isLoading, isSaving and isExpanding helpers can read progress from other
 * components without a live service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read, so those need an earlier load or
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread by flagging
 * the current loader and expander, and onDestroy cancels unfinished loading (except while saving)
 * and expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio132577_PlaylistManager extends IntentService {
    /**
     * Used both as the start of every action and broadcast name and as the SharedPreferences file
     * name that setStatus and readStatus share.
     */
    private final static String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio132577.PlaylistManager";

    /**
     * Extra keys use this separate prefix, so they do not start with ACTION_PREFIX.
     */
    private final static String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager";

    /**
     * setStatus stores the enum constant's name under this key and readStatus parses it back with
     * valueOf.
     */
    private final static String STATUS_PREF_KEY = "STATUS";


    public static final String ACTION_LOAD =
            Audio132577_PlaylistManager.ACTION_PREFIX + ".action.LOAD";

    public static final String ACTION_EXPAND =
            Audio132577_PlaylistManager.ACTION_PREFIX + ".action.EXPAND";

    public static final String ACTION_SAVE =
            Audio132577_PlaylistManager.ACTION_PREFIX + ".action.SAVE";

    public static final String ACTION_CANCEL =
            Audio132577_PlaylistManager.ACTION_PREFIX + ".action.CANCEL";

    public final static String BROADCAST_PREFIX =
            ACTION_PREFIX + ".broadcast";

    public final static String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    public final static String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    public final static String BROADCAST_PLAYLIST_ERROR =
            BROADCAST_PREFIX + ".ERROR";

    public static final String EXTRA_FILENAME =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.FILES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_STATUS =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            Audio132577_PlaylistManager.EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread; volatile makes the
     * latest value visible across the two.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, and kept in a field so onStartCommand and onDestroy on the
     * main thread can mark the running loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; a later instance handling expand or save reads it from here.
     */
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate; every result goes out through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcaster;


    public Audio132577_PlaylistManager() {
        super("Audio132577_PlaylistManager");
    }

    
    /**
     * Builds a LOAD intent with a max age of 0; without that extra onHandleIntent would apply its
     * 24-hour default and could report STALE.
     */
    static Intent createLoadIntent(final Context context,
                                  final String filePathName) {

        // a max age of 0 disables the staleness check when loading
        return (new Intent(Audio132577_PlaylistManager.ACTION_LOAD,
                null, context, Audio132577_PlaylistManager.class))
                .putExtra(Audio132577_PlaylistManager.EXTRA_FILENAME, filePathName)
                .putExtra(Audio132577_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    }


    /**
     * Returns the loaded playlist, or null when the file is stale, missing, failed or cancelled,
     * and records the matching status. Example: with maxAgeMilliSecs 86,400,000 and a file
     * timestamp 90,000,000 ms before now, age exceeds the limit, status becomes STALE and the
     * playlist is never read. A timestamp later than now gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(final String fileName,
                                  final long maxAgeMilliSecs) {
        Playlist playlist = null;


        this.playlistLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.playlistLoader;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the moment the request
                // began rather than after the file was read.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled loader matches neither branch and leaves the status at LOADING;
                // onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0L) {
                        if ((age < 0L) || (age > maxAgeMilliSecs)) {
                            this.setStatus(PlaylistStatus.STALE);
                            return (null);
                        }
                    }

                    playlist = loader.getPlaylist(this);


                    // hasFailed is read again after getPlaylist, so a failure there gives
                    // ERROR_LOADING, while the result is still passed to AudioService and
                    // returned.
                    this.setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (final FileNotFoundException eLoad) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or Java rejects the later clause as unreachable.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (final IOException eLoad) {
                eLoad.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }


    static boolean isExpanding(final ContextWrapper context) {
        // Reads the stored status, so it answers even when no service instance is running.
        return ((Audio132577_PlaylistManager.readStatus(context)) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audio132577_PlaylistManager.readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // helpers return true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audio132577_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Returns UNKNOWN when the key has never been written; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }


    static Playlist getCurrentPlaylist() {
        return (Audio132577_PlaylistManager.currentPlaylist);
    }


    /**
     * Replaces the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio132577_PlaylistManager.currentPlaylist = playlist;
    }


    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ name begins with this dotted prefix, so callers can match
        // any of them by prefix.
        return (Audio132577_PlaylistManager.ACTION_PREFIX + ".");
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio132577_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // stop loading (unless saving) and expanding a playlist when being destroyed
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            Intent broadcastIntent = null;

            if (Audio132577_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Written first so isLoading reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                final String filePathName = intent.getStringExtra(Audio132577_PlaylistManager.EXTRA_FILENAME);

                // use default max-age of 24 hours for loading if we don't get an extra to
                // override this
                final long maxAgeMilliSecs = intent.getLongExtra(Audio132577_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                // A null or empty name skips loading and ends as ERROR_LOADING; for null,
                // broadcastError leaves out the file name extra.
                if ((filePathName != null) && (!"".equals(filePathName))) {
                    final Playlist playlist = this.loadPlaylist(filePathName, maxAgeMilliSecs);

                    // if we get a cancel request, fire off a broadcast indicating it
                    if (this.cancelled ||
                            ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
                            ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {

                        // Checked after loading returns, so a cancel takes precedence even when a
                        // playlist was read.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);

                        this.broadcastError(filePathName, null /* playlistId */);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio132577_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            Audio132577_PlaylistManager.currentPlaylist = playlist;

                            broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_FILENAME, filePathName);
                            broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio132577_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_FILENAME, filePathName);

                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filePathName, null /* playlistId */);
                }
            }
            else if (Audio132577_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Set before anything else, so isLoading, isSaving and isExpanding all report true
                // while expanding.
                this.setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = Audio132577_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // A missing extra gives 0, and getStringArray(0) then throws
                    // Resources.NotFoundException, which this method does not catch.
                    final int filesResID = intent.getIntExtra(Audio132577_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(Audio132577_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(Audio132577_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(Audio132577_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filePathName = intent.getStringExtra(Audio132577_PlaylistManager.EXTRA_FILENAME);

                    // A null file name passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filePathName)) && intent.getBooleanExtra(Audio132577_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // if we get a cancel request, fire off a broadcast indicating it and
                    // ignore
                    if (this.cancelled) {
                        // The cancel flag is checked before building, so a cancelled request
                        // returns without reading resources.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null /* filePathName */, playlist.id);

                        return;

                    } else if (playlist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // A new expander per request, stored in the field so a cancel on the
                            // main thread can reach it while tracks are added.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (this.playlistExpander != null) {
                                final String[] filePathNames = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps its folder, description, author and category.
                                this.playlistExpander.folder = playlist.folder;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.category = playlist.category;

                                expandedPlaylist = this.playlistExpander
                                        .addTracks(filePathNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked before the null test, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        this.broadcastError(null /* filePathName */, playlistId);

                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio132577_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one before receivers hear
                            // of it.
                            Audio132577_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The EXPANDED broadcast goes out first; saving then moves the status to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filePathName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                        this.broadcastError(null /* filePathName */, playlistId);

                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so an expand needs an
                    // earlier load or setCurrentPlaylist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null /* filePathName */, null /* playlistId */);
                }
            }
            else if (Audio132577_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                final String filePathName = intent.getStringExtra(Audio132577_PlaylistManager.EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; a null playlist or a null or empty name
                // ends as ERROR_SAVING in savePlaylist.
                this.savePlaylist(Audio132577_PlaylistManager.currentPlaylist, filePathName);
            }
            else if (Audio132577_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Writes the playlist through a new loader and reports SAVED or ERROR_SAVING with the file
     * name.
     */
    private void savePlaylist(final Playlist playlist, final String filePathName) {
        Playlist.PlaylistLoader loader = null;

        if ((playlist == null) || (filePathName == null) || ("".equals(filePathName))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filePathName, null /* playlistId */);
        } else {
            this.setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field while the status is SAVING, which is what keeps onDestroy
            // from cancelling it.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            loader = this.playlistLoader;
            if (loader != null) {
                try {
                    loader.save(this, filePathName);

                    // Set before the broadcast, so a receiver calling readStatus sees SAVED.
                    this.setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio132577_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_FILENAME, filePathName);

                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (final IOException eSave) {
                    eSave.printStackTrace();

                    this.setStatus(PlaylistStatus.ERROR_SAVING);

                    this.broadcastError(filePathName, null /* playlistId */);
                }
            }
        }
    }


    /**
     * Updates the field and the shared preference together; commit writes before returning, so a
     * receiver of any broadcast sent after this call reads the new status through readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends BROADCAST_PLAYLIST_ERROR with the status field's current name, so callers set the
     * status first, as every call here does; null arguments leave out their extras.
     */
    private void broadcastError(final String filePathName,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio132577_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (filePathName != null) {
            broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_FILENAME, filePathName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Audio132577_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(broadcastIntent);
    }
}
