/*
 * Runs playlist loading, template expansion and saving on the IntentService worker thread, one
 * request at a time. Results go out as local broadcasts. Each step also writes a status to shared
 * preferences, so other components can poll it through readStatus and the is...() helpers. Cancel
 * requests are handled at once in onStartCommand on the main thread: it sets flags that the worker
 * checks after loading and before expanding, and it cancels the loader or expander in flight. The
 * static currentPlaylist links the actions: a load or expand sets it, and expand and save read it,
 * so a playlist must be loaded first or set with setCurrentPlaylist.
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
 * Service that loads, saves and expands playlists in the background.
 */
public class Audio133222_PlaylistManager extends IntentService
{
    /**
     * Replaced on every load and save, so it always refers to the latest loader; volatile because
     * onStartCommand and onDestroy read it and mark it cancelled from the main thread while the
     * worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Created for each expand request and cancelled from the main thread in the same way as
     * fileLoader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the value last passed to setStatus; broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true when a cancel request arrives; onHandleIntent checks it after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every result is sent through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance; it is set after a successful load or
     * expand and read as the expand template and the save source.
     */
    private static Playlist currentPlaylist;

    // Intent actions/extras
    private static final String PREFIX = "com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager.";

    // Shared preferences file holding the status
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio133222.PlaylistManager";

    /**
     * Action strings start with PREFIX, which getActionPrefix returns so callers can match them;
     * broadcast actions use the same prefix.
     */
    public static final String ACTION_LOAD_PLAYLIST
        = PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL
        = PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE_PLAYLIST
        = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND
        = PREFIX + "action.EXPAND";

    /**
     * Extras use a different prefix from actions and broadcasts, so matching on PREFIX does not
     * catch them.
     */
    private static final String EXTRA_PREFIX
        = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME
        = EXTRA_PREFIX + "FILENAME";
    /**
     * A long value; zero or less turns off the age check in loadPlaylist, and a load intent
     * without it gets one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID
        = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the name of a PlaylistStatus constant.
     */
    public static final String EXTRA_STATUS
        = EXTRA_PREFIX + "STATUS";
    /**
     * The four resource-ID extras name string arrays that are passed side by side to the expander;
     * each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID
        = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
        = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED
        = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load was not cancelled but produced no playlist; EXTRA_STATUS says why, for
     * example STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
        = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for a missing filename, a cancelled load or expand, a failed expand and a failed save.
     */
    public static final String BROADCAST_ERROR
        = PREFIX + "broadcast.ERROR";


    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio133222_PlaylistManager()
    {
        super( "Audio133222_PlaylistManager" );
    }

    /*
    Loads a playlist from the given file. Returns null if loading was
    cancelled or failed, or if the file is older than maxAgeMillis (when
    maxAgeMillis is positive).
    */
    private Playlist loadPlaylist( String fileName, long maxAgeMillis )
    {
        // Stays null on every path except a load that succeeds and is not too old.
        Playlist result = null;

        // A fresh loader on each call lets onStartCommand cancel exactly the load that is running.
        fileLoader = new Playlist.PlaylistLoader();

        if( fileLoader != null )
        {
            try
            {
                // The time is taken before load runs, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                fileLoader.load( this, fileName );

                if( fileLoader.isCancelled() || fileLoader.hasFailed() )
                {
                    // if we've been cancelled or there's an error, don't store
                    // result in member variable
                    result = null;
                    // A cancelled load leaves the status at LOADING, and onHandleIntent then
                    // replaces it with CANCELLED_LOADING.
                    if( fileLoader.hasFailed() && !fileLoader.isCancelled() )
                    {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                }
                else
                {
                    // compare timestamp to max age
                    long ageDifMillis = ( now - fileLoader.timestamp );

                    // The playlist counts as stale when its timestamp is in the future or older
                    // than the limit: with maxAgeMillis 86400000 and a file written 25 hours ago,
                    // the age is 90000000 ms, which is more than the limit, so the status becomes
                    // STALE and null is returned.
                    if( maxAgeMillis > 0
                        && ( ageDifMillis < 0 || ageDifMillis > maxAgeMillis ) )
                    {
                        // too old: don't return it
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        // getPlaylist can itself fail, so hasFailed is checked again when the
                        // status is chosen; the result still goes to AudioService either way.
                        result = fileLoader.getPlaylist( this );
                        setStatus( fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH );

                        // pass the loaded playlist on to AudioService
                        AudioService.onPlaylistLoaded( result );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // This must come before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so broadcastManager is always set before a
        // broadcast is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // Unless saving, cancel loading and expanding tasks that are still
        // outstanding
        if( status != PlaylistStatus.SAVING && this.fileLoader != null
            && ( fileLoader.isPending() || fileLoader.isRunning() ) )
        {
            // The loader is not cancelled while the status is SAVING, so a save that is already
            // running is left to finish.
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( this.expander != null
            && ( this.expander.isPending() || this.expander.isRunning() ) )
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent is ignored.
        if( intent == null )
        {
            // do nothing
        }
        else
        {
            final String action = intent.getAction();

            if( ACTION_LOAD_PLAYLIST.equals( action ) )
            {
                // Loading a playlist

                setStatus( PlaylistStatus.LOADING );

                // If this is missing or empty, nothing is loaded; the error broadcast then carries
                // no filename (null) or an empty one.
                String fileName = intent.getStringExtra(
                    Audio133222_PlaylistManager.EXTRA_FILENAME );
                // default max age: one day
                long maxAgeMillis = intent.getLongExtra(
                    Audio133222_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    86400000L );
                Playlist playlist = null;

                if( fileName == null || "".equals( fileName ) )
                {
                    // error
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
                else
                {
                    // Cancellation is checked only after this returns, because loadPlaylist blocks
                    // the worker thread.
                    playlist = loadPlaylist( fileName, maxAgeMillis );

                    // A cancel request, or a cancelled loader or expander,
                    // counts as cancelled loading.
                    if( this.cancelled
                        || ( this.fileLoader != null && this.fileLoader
                            .isCancelled() )
                        || ( this.expander != null && this.expander
                            .isCancelled() ) )
                    {
                        // A cancellation wins even if a playlist came back: no loaded broadcast is
                        // sent, although loadPlaylist may already have passed the playlist to
                        // AudioService.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    }
                    else if( playlist != null )
                    {
                        if( playlist != null )
                        {
                            Intent broadcast = new Intent();
                            broadcast
                                .setAction( BROADCAST_PLAYLIST_LOADED );
                            broadcast
                                .addCategory( Intent.CATEGORY_DEFAULT );

                            // The loaded playlist becomes the template for later expand requests
                            // and the source for save requests.
                            this.currentPlaylist = playlist;
                            broadcast.putExtra( EXTRA_FILENAME, fileName );
                            broadcast.putExtra( EXTRA_PLAYLIST_ID,
                                playlist.id );
                            broadcastManager.sendBroadcast( broadcast );
                        }
                    }
                    else
                    {
                        // not cancelled, but failed to load correctly
                        Intent broadcast = new Intent();
                        broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        // The status that loadPlaylist set tells receivers why no playlist came
                        // back.
                        broadcast.putExtra( EXTRA_STATUS,
                            this.status.name() );
                        broadcast.putExtra( EXTRA_FILENAME, fileName );

                        broadcastManager.sendBroadcast( broadcast );
                    }
                }
            }
            else if( ACTION_EXPAND.equals( action ) )
            {
                // Creating a playlist from a playlist template

                setStatus( PlaylistStatus.EXPANDING );

                // Only the current playlist can be expanded.
                Playlist template = currentPlaylist;

                // These defaults are what the error paths use: with no template, the broadcast
                // carries neither an ID nor a filename.
                boolean savePlaylist = false;
                String saveFilename = "";
                Playlist targetPlaylist = null;
                String templateId = null;

                if( template != null )
                {
                    templateId = template.id;

                    // Each ID is 0 when the intent leaves it out.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID,
                        0 );
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0 );

                    // This is null when the extra is absent. A null name still passes the
                    // empty-string test below, so savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveFilename = intent
                        .getStringExtra( EXTRA_FILENAME );

                    // Save the playlist after expanding?
                    savePlaylist = !"".equals( saveFilename ) &&
                        intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false );

                    // Cancellation is checked once before expansion; the return skips expansion,
                    // the status update and saving.
                    if( this.cancelled )
                    {
                        // cancelled before expanding started
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, template.id );
                        return;
                    }
                    else if( template != null )
                    {
                        Resources res = getResources();
                        if( res != null )
                        {
                            expander = new Playlist.PlaylistExpander(
                                template.id, template.name );

                            if( expander != null )
                            {
                                // The four arrays are matched by position when addTracks builds
                                // the tracks.
                                String[] fileNames = res
                                    .getStringArray( filesResId );
                                String[] titles = res
                                    .getStringArray( titlesResId );
                                String[] descriptions = res
                                    .getStringArray( descriptionsResId );
                                String[] trackTypes = res
                                    .getStringArray( trackTypesResId );

                                // The template's metadata is copied so the expanded playlist keeps
                                // it.
                                expander.description = template.description;
                                expander.author = template.author;
                                expander.category = template.category;
                                expander.version = template.version;

                                // addTracks returns the expander, so build runs on the same object
                                // and produces the new playlist.
                                targetPlaylist = expander.addTracks( fileNames,
                                    titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand during expansion wins over a built playlist, so
                    // nothing is sent to AudioService.
                    if( expander != null && expander.isCancelled() )
                    {
                        //cancelled
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, templateId );
                    }
                    else if( targetPlaylist != null )
                    {
                        // EXPANDED is set before AudioService and receivers are told, so status
                        // polls agree with the broadcast.
                        setStatus( PlaylistStatus.EXPANDED );

                        // Let AudioService know that the template has been
                        // expanded.
                        AudioService.onPlaylistExpanded( targetPlaylist );

                        if( targetPlaylist != null )
                        {
                            Intent broadcast = new Intent();
                            broadcast
                                .setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcast
                                .addCategory( Intent.CATEGORY_DEFAULT );

                            // The expanded playlist replaces the template as current, so a later
                            // save or expand uses the expanded version.
                            this.currentPlaylist = targetPlaylist;
                            broadcast.putExtra( EXTRA_PLAYLIST_ID,
                                targetPlaylist.id );

                            broadcastManager.sendBroadcast( broadcast );
                        }

                        if( savePlaylist )
                        {
                            // The save runs on the same worker thread after the expanded broadcast
                            // and sends its own saved or error broadcast.
                            savePlaylist( targetPlaylist, saveFilename );
                        }
                    }
                    else
                    {
                        // error
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, templateId );
                    }
                }
                else
                {
                    // error: no current playlist
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    // No playlist has been loaded or set, so there is no template to expand.
                    broadcastError( null, null );
                }
            }
            else if( ACTION_SAVE_PLAYLIST.equals( action ) )
            {
                // Saving a playlist

                setStatus( PlaylistStatus.SAVING );
                // The save uses whatever playlist the last load, expand or setCurrentPlaylist left
                // as current.
                String filename = intent
                    .getStringExtra( EXTRA_FILENAME );
                savePlaylist( this.currentPlaylist, filename );

            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // If the action is "cancel", that's handled by onStartCommand()

            }
        }
    }

    // Cancel requests are handled here, because onHandleIntent() would only
    // see them after the current loading or expanding has finished.
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread for every start request, before IntentService puts the intent on
        // the worker queue.
        if( intent != null )
        {
            String action = intent.getAction();

            if( ACTION_CANCEL.equals( action ) )
            {
                // Handle "cancel" now, while a loading or expanding operation
                // is ongoing in a separate thread

                this.cancelled = true;
                if( this.fileLoader != null )
                {
                    // The state is set directly, so a loader that is still working sees CANCELLED.
                    this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( this.expander != null )
                {
                    this.expander.cancel();
                }

                // super.onStartCommand still queues this cancel intent, and onHandleIntent does
                // nothing with it.
                this.stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        // saved stays false for a null playlist, a null or empty filename, or an IOException; each
        // of these ends in ERROR_SAVING and an error broadcast.
        boolean saved = false;

        if( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // The save loader replaces fileLoader, so onDestroy and a cancel request see this one,
            // while onDestroy skips cancelling it because the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader( playlist );
            if( fileLoader != null )
            {
                try
                {
                    fileLoader.save( this, filename );
                    saved = true;
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        if( saved )
        {
            setStatus( PlaylistStatus.SAVED );

            Intent broadcast = new Intent();
            broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );

            broadcast.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( broadcast );
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * This runs on the worker thread; commit writes synchronously, so readStatus in another
     * component sees the new value as soon as it returns.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME,
            Context.MODE_PRIVATE );

        if( prefs != null )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                // readStatus reads the same "STATUS" key.
                prefsEditor.putString( "STATUS", newStatus.name() );
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist currentPlaylist )
    {
        Audio133222_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Every error broadcast carries the current status; the filename and template ID are added
     * only when they are not null.
     */
    private void broadcastError( String filename, String templateId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

        broadcast.putExtra( EXTRA_STATUS, this.status.name() );

        // Note: this broadcast may have an existing playlist ID or filename
        // if the error happened while expanding or saving a file
        if( filename != null )
        {
            broadcast.putExtra( EXTRA_FILENAME, filename );
        }
        if( templateId != null )
        {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, templateId );
        }

        broadcastManager.sendBroadcast( broadcast );
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    /**
     * Creates an Intent that makes this Service load the file passed as the
     * filename parameter, whatever its age.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        // An explicit intent aimed at this service, with the load action set.
        Intent intent = new Intent(
            Audio133222_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
            Audio133222_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );

        // 0 maxAge means there is no max age: load it no matter how old
        // it is
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * These helpers read the saved status instead of a service field, so they work from any
     * component that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until a status has been written. A stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException for any other name.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME,
            Context.MODE_PRIVATE );

        if( prefs != null
            && prefs.contains( "STATUS" ) )
        {
            result = PlaylistStatus.valueOf( prefs.getString( "STATUS",
                PlaylistStatus.UNKNOWN.name() ) );
        }

        return result;
    }
}
