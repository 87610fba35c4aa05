/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a saved playlist through
 * Playlist.PlaylistLoader. An EXPAND rebuilds the current playlist with tracks from string-array
 * resources through Playlist.PlaylistExpander, and a SAVE writes the current playlist out;
 * successful loads and expansions replace the static currentPlaylist that SAVE and EXPAND read.
 * Each step records its PlaylistStatus both in a field and in private shared preferences, so the
 * static query methods can report progress to other components. A CANCEL intent is acted on in
 * onStartCommand by flagging the running loader or expander.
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

public class Audio150541_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate before any intent is handled; every broadcast goes through it, so none
     * leaves this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy and onStartCommand read or write these on the main thread while
     * onHandleIntent runs on the worker thread; status mirrors the value setStatus commits to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Hold the most recent loader and expander so a CANCEL arriving on the main thread can reach
     * the work that is running; savePlaylist reuses the loader field for its save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it stays null until a load or expansion succeeds
     * or a caller sets it.
     */
    private static Playlist currentPlaylist;


    public Audio150541_PlaylistManager()
    {
        super("Audio150541_PlaylistManager");
    }

    /**
     * Reads the status setStatus last committed, so any component can poll progress without
     * binding to the service; returns UNKNOWN when nothing is stored. valueOf throws if the stored
     * text is not a PlaylistStatus constant name, and setStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        "com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager", MODE_PRIVATE
                );

        if((preferences != null) && (preferences.contains("STATUS")))
        {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix()
    {
        return "com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and in isSaving alike, so an expansion reads as both loading and
        // saving.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only while the status is not SAVING, so a loader that is
        // running a save is not flagged.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if((expander != null) && (expander.isRunning() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action; each branch sets a status first so readStatus shows work in
     * progress, and every action except CANCEL ends with at least one broadcast, either its result
     * or an ERROR from broadcastError.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist = null;

            if("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long validAge = intent.getLongExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if((filename != null) && !("".equals(filename)))
                {
                    playlist = loadPlaylist(filename, validAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loading returns: loadPlaylist leaves the status
                // unchanged when its loader reports cancellation, so this step sets
                // CANCELLED_LOADING and sends ERROR instead of a loaded or not-loaded result.
                if(cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if(playlist == null)
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast goes out, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever currentPlaylist holds; its id is kept in
                // playlistId so the error broadcasts below can still name it.
                Playlist partial = currentPlaylist;

                if(partial == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = partial.id;

                // The four resource ids default to 0 when the extras are absent; each must name a
                // string-array resource for the getStringArray calls below.
                int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                                intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel received before this point skips the expansion entirely, before any
                // resource arrays are read.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partial.id);
                    return;
                }
                else
                {
                    Resources resources = getResources();

                    if(resources != null)
                    {
                        // The new expander copies the partial playlist's id, name, title, artwork,
                        // subtitle and source, then takes the four resource arrays as tracks;
                        // build() yields the expanded playlist.
                        expander = new Playlist.PlaylistExpander(partial.id, partial.name);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descResId);
                            String nextFiles[] = resources.getStringArray(trackTypesResId);
                            expander.title = partial.title;
                            expander.artwork = partial.artwork;
                            expander.subtitle = partial.subtitle;
                            expander.source = partial.source;
                            Playlist expanded = expander.addTracks(files, titles, descriptions, nextFiles).build();
                            playlist = expanded;
                        }
                    }
                }

                // expander.cancel() from onStartCommand can land while addTracks or build runs;
                // this check discards the result in that case.
                if((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService is told about the expansion before currentPlaylist changes and
                // before the EXPANDED broadcast is sent.
                if(playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  playlistId);
                    return;
                }

                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs after the EXPANDED broadcast, so receivers learn of the expansion
                // even if the save fails; the save moves the status from EXPANDED to SAVING and
                // then SAVED or ERROR_SAVING, with its own broadcast.
                if(saveAfterExpanding)
                {
                    savePlaylist(playlist, filename);
                }
            }
            else if("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while an earlier intent is still being handled on the worker thread. The CANCEL
     * intent is still passed to super and queued, reaching the empty CANCEL branch of
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // Asks the system to stop the service; onDestroy then flags the loader and
                // expander once more.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD intent for this service; the maximum age of 0 fails the validAge > 0
     * test in loadPlaylist, so a playlist loaded this way is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.action.LOAD", null,
                context, Audio150541_PlaylistManager.class);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Returns the playlist only after a successful load that passes the age check, otherwise null
     * with the status at STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long validAge)
    {
        Playlist result = null;
        long currentTime;

        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // Sampled before load, so the age is measured from when loading started.
                currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // With validAge 86,400,000, a save timestamped 90,000,000 ms before
                    // currentTime gives age 90,000,000, above the limit, so STALE; a timestamp
                    // after currentTime gives a negative age, also STALE.
                    long age = currentTime - loader.timestamp;

                    // a positive maximum age rejects saved playlists that are too old or dated in the future
                    if((validAge > 0L) && ((age < 0L) || (age > validAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        // hasFailed is read again after getPlaylist, so a failure reported while
                        // building the playlist yields ERROR_LOADING; the result is still returned
                        // and passed to AudioService.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if(!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFound)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist or a null or empty filename is an error before any loader is made; otherwise
     * the playlist is wrapped in a new loader, stored in the loader field, and written. An
     * IOException from save ends in the same ERROR_SAVING status and ERROR broadcast as bad input.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = ((playlist == null) || (filename == null) ||
                "".equals(filename));

        if(! errorSaving)
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                errorSaving = true;
            }
        }

        if(errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the shared-preferences copy in step; commit() writes synchronously on
     * the worker thread, so a later readStatus from another component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences preferences =
                getSharedPreferences(
                        "com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager", MODE_PRIVATE
                );

        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, so callers set the error status first;
     * filename and playlist id are added only when non-null, and both are absent for an EXPAND
     * with no current playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150541.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
