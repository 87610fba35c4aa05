/*
 * Runs playlist loading, expanding and saving as an IntentService, so each job runs on the worker
 * thread one at a time. Progress is reported two ways: setStatus writes a PlaylistStatus to a
 * preference file, and local broadcasts announce results and errors. The static sharedPlaylist is
 * the hand-off point: a successful load or expand stores the playlist there, and the expand and
 * save actions read it. Expand and save therefore need a prior load or a setCurrentPlaylist call.
 * Cancel intents are handled in onStartCommand on the main thread, so they reach a job that is
 * already running instead of waiting in the queue behind it.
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

public class Audio141681_PlaylistManager extends IntentService
{
    /**
     * Shared by the action names and the broadcast names. Receivers can get it through
     * getActionPrefix. The extra keys below use a different prefix, so senders and receivers must
     * use these exact strings.
     */
    private static final String PREFIX = "com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Preference file that setStatus writes to and readStatus reads from. The last status stays
     * readable by other components after this service instance is gone.
     */
    private static final String PREF_NAME = "com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager";
    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is the default maximum age for a load intent that
     * carries no MAX_AGE_MILLISECS extra.
     */
    private static final long MILLISEC_PER_DAY = 1000 * 60 * 60 * 24;
    
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives the service instance, which the platform destroys once its queue is
     * empty. It is replaced only after a successful load or expand.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent, and never reset. A new service instance starts
     * with false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the job running on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Must create a default constructor
    public Audio141681_PlaylistManager()
    {
        super("Audio141681_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }
    
    static Intent createLoadIntent(Context packageContext, String filename)
    {
    	// A max age of 0 makes loadPlaylist accept the file whatever its age, because lifeSpan <=
    	// 0 skips the age check.
    	Intent intent = new Intent(LOAD_ACTION, null, packageContext, Audio141681_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);      
        return intent;
    }
    
    /**
     * Returns null when loading is cancelled, fails, finds no file or finds a stale file. A cancel
     * sets no status, so LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long lifeSpan) 
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when loading
                // started. Example: the file timestamp is 1,000 and now is 90,000,000, giving an
                // age of 89,999,000. With the one-day default of 86,400,000 the file counts as
                // STALE. A negative age (a timestamp after now) is also rejected.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) // not cancelled
                {
                	if (!loader.hasFailed()) // no error
                	{
                		long timestamp = now - loader.timestamp;
                		if (lifeSpan <= 0 || (timestamp >= 0 && timestamp <= lifeSpan)) 
                		{
                			// getPlaylist can fail on its own, so hasFailed is checked again. The
                			// result goes to AudioService.onPlaylistLoaded whether FRESH or
                			// ERROR_LOADING was set.
                			playlist = loader.getPlaylist(this);
                			setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                					: PlaylistStatus.FRESH);
                			AudioService.onPlaylistLoaded(playlist);
                		} 
                		else 
                		{
                			setStatus(PlaylistStatus.STALE);
                			playlist = null;                		
                		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                }
            } 
            catch (FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        
        return result;
    }
    
    /**
     * Each of these helpers reads the persisted status, so it reflects the latest setStatus call
     * from any instance. A stored status stays until the next setStatus overwrites it.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING 
    		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING 
    		|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers supply the playlist that the EXPAND and SAVE actions will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	sharedPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return sharedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {    	
    	// Null or empty input fails at once with ERROR_SAVING and an error broadcast that carries
    	// the filename, if there is one.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}

        setStatus(PlaylistStatus.SAVING);
        
        // Replaces any loading loader with one wrapping this playlist. A cancel during the save
        // then marks this loader, but onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
        	return;
        }
        
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // Broadcast that the playlist was saved.
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);               
            intent.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	// Also store the status in the pref file, so that it can be read
    	// back with readStatus.
    	this.status = status;
    	// commit writes synchronously, so readStatus on another thread sees the new value once
    	// this method returns.
    	SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
	            prefsEditor.putString(STATUS_KEY, status.name());
	            prefsEditor.commit();
            }
        }               
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the error
        Intent intent = new Intent();
        // The STATUS extra comes from the status field, so callers call setStatus before this to
        // send the right reason.
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null)
        {
        	intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);    
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Created here so it exists before the first onHandleIntent call, since every action
        // broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    { 
    	// A running save is left to finish; loading and expanding are cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    	{
	        // The loader is cancelled by setting its state directly; the expander instead has a
	        // cancel method.
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
	    if (expander != null && (expander.isPending() || expander.isRunning()))
	    {
	        expander.cancel();
	    }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The platform can deliver a null intent, for example when restarting the service; such
        // calls do nothing.
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action))
        {
        	setStatus(PlaylistStatus.LOADING);
            Playlist fileBasedPlaylist = null;
            String filename = intent.getStringExtra(FILENAME);
        
            // Falls back to one day only when the extra is absent. createLoadIntent always sets it
            // to 0, which means no age limit.
            long lifeSpan = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
            
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            fileBasedPlaylist = loadPlaylist(filename, lifeSpan);
            
            // Cancellation is checked from three places: the flag, the loader and the expander. A
            // cancel during loadPlaylist leaves the status at LOADING, and this else branch then
            // changes it to CANCELLED_LOADING.
            if (!cancelled 
        			&& (loader == null || !loader.isCancelled())
        			&& (expander == null || !expander.isCancelled()))
            {
	            if (fileBasedPlaylist != null)
	            {
	                // Broadcast that the playlist was loaded.
					if (fileBasedPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						// The shared playlist changes only here on a successful load, so a failed
						// load keeps the previous playlist.
						sharedPlaylist = fileBasedPlaylist;
	                    loadedIntent.putExtra(FILENAME, filename);
	                    loadedIntent.putExtra(PLAYLIST_ID, fileBasedPlaylist.id);
	                    broadcaster.sendBroadcast(loadedIntent);
					}
	            }
	            else 
	            {
	                // Broadcast that the playlist could not be loaded.
	                Intent intent2 = new Intent();
	                intent2.setAction(PLAYLIST_NOT_LOADED);
	                intent2.addCategory(Intent.CATEGORY_DEFAULT);               
	                // The status here tells receivers the reason: NOT_FOUND, STALE or
	                // ERROR_LOADING.
	                intent2.putExtra(STATUS, status.name());
	                intent2.putExtra(FILENAME, filename);
	        		broadcaster.sendBroadcast(intent2);
	            }
            }
            else
            {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }            
        }
        
        else if (EXPAND_ACTION.equals(action))
        {
        	setStatus(PlaylistStatus.EXPANDING);
			        	
        	// Expansion starts from the shared playlist, so EXPAND works only after a load or
        	// after setCurrentPlaylist.
        	Playlist playlist = getCurrentPlaylist();
        	if (playlist == null)
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}

        	boolean save = false;
            String playlistId = playlist.id;
        	// The four resource ids default to 0 when their extras are missing. Senders must
        	// therefore supply all four for getStringArray to succeed.
        	int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(FILENAME);
            // A null filename passes this check when the flag is set, and savePlaylist then ends
            // with ERROR_SAVING. An empty filename turns saving off instead.
            if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))
            {
            	save = true;
            }
 
            Playlist expandedPlaylist = null;
            if (cancelled)
            {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlist.id);
        		return;
            }
            else if (playlist != null)
        	{
                Resources resources = getResources();
                if (resources != null)
                {
	        		// The expander copies the id and name here, and the author, category,
	        		// description and version below. The expanded playlist therefore keeps the
	        		// original's identity and adds the resource tracks.
	        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name); 
	        		if (expander != null)
	        		{
			            String[] expandedFileNames = resources.getStringArray(filesResId);
			            String[] expandedTitles = resources.getStringArray(titlesResId);
			            String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
			            String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);

			            expander.author = playlist.author;
						expander.category = playlist.category;  
						expander.description = playlist.description;  
						expander.version = playlist.version;  						
			        	expandedPlaylist = expander.addTracks(expandedFileNames, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
	        		}
                }
        	}        	
        	            
        	// Check cancelled again in case we were interrupted while the
        	// expanded playlist was being built.
        	if (expander != null && expander.isCancelled())
        	{   			
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
                return;
        	}
        	if (expandedPlaylist != null)
            {
        		// EXPANDED is set and broadcast before any save. When saving follows, the final
        		// stored status is SAVED or ERROR_SAVING, not EXPANDED.
        		setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
        		
				// Broadcast that the playlist was expanded.
				if (expandedPlaylist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_EXPANDED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					sharedPlaylist = expandedPlaylist;	                   
					loadedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}

                if (save)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            }
        }
        else if (SAVE_ACTION.equals(action))
        {
        	// savePlaylist sets SAVING again. If nothing was loaded, sharedPlaylist is null and
        	// the status becomes ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(sharedPlaylist, filename);
        }
        else if (CANCEL_ACTION.equals(action))
        {
        	// Cancelling is handled in onStartCommand.
        }
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * job is still running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        if (CANCEL_ACTION.equals(action))
	        {
	        	cancelled = true;
	            if (loader != null)
	            {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null)
	            {
	                expander.cancel();
	            }
	        	// stopSelf leads to onDestroy, which cancels any pending or running expander. It
	        	// also cancels a pending or running loader unless a save is in progress.
	        	stopSelf(); // will cause onDestroy
	        }
		}
		
		// The cancel intent is still passed on and queued. When it reaches onHandleIntent, its
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
