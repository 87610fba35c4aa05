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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. Each status
 * change is written to shared preferences so other components can query it through readStatus.
 */
public class Audio136465_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names start with this prefix. Extra keys use a different prefix without
	 * "Audio136465".
	 */
	public static String getActionPrefix()
	  {
	    return "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.";
	  }

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio136465_PlaylistManager()
	{
		super("Audio136465_PlaylistManager");
	}

	static Intent createLoadIntent(Context paramContext1, String paramString)
	  {
	    // A maximum age of 0 turns off the staleness check, so the file loads however old it is.
	    Intent localIntent = new Intent("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.LOAD", null, paramContext1, Audio136465_PlaylistManager.class);
	    localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", paramString);
	    localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return localIntent;
	  }

	// Loads the playlist from the named file and sets the status; a positive maximum age rejects older files as stale.
	private Playlist loadPlaylist(String paramString, long paramLong)
	  {
	    Playlist localPlaylist = null;
	    this.loader = new Playlist.PlaylistLoader();
	    if (this.loader != null)
	      try
	      {
	        long l = System.currentTimeMillis();
	        this.loader.load(this, paramString);
	        // If the loader is cancelled, this returns null without changing the status, which
	        // stays as the caller left it.
	        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
	        {
	            // Example: with a maximum age of 86400000 ms (24 h), a file written 25 h ago is
	            // STALE. A timestamp in the future gives a negative age, which is also STALE.
	            long age = l - this.loader.timestamp;  //difference between timestamps...
	            if ((paramLong <= 0L) || ((age >= 0L) && (age <= paramLong)))
	            {
		        	localPlaylist = this.loader.getPlaylist(this);
		          	setStatus(this.loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
		          			: PlaylistStatus.FRESH);
		          	AudioService.onPlaylistLoaded(localPlaylist);
	            }
	            else
	            {
		            setStatus(PlaylistStatus.STALE);
		        }
	        }
	      }
	      catch (FileNotFoundException localFileNotFoundException)
	      {
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException localIOException)
	      {
	        localIOException.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    return localPlaylist;
	  }

	/**
	 * valueOf throws if the stored name matches no constant. Renaming a PlaylistStatus constant
	 * breaks values already stored by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager", 0);
	    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
	      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return localPlaylistStatus;
	}

	static void setCurrentPlaylist(Playlist paramPlaylist)
	{
		currentPlaylist = paramPlaylist;
	}

	private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
      // A null playlist, or a null or empty file name, goes straight to ERROR_SAVING. An
      // IOException also ends up there.
      if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
      {
    	setStatus(PlaylistStatus.SAVING);
    	this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader != null)
          try
          {
            this.loader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", paramString);
            this.broadcastManager.sendBroadcast(localIntent);
            // Returning here skips the error status and error broadcast below.
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
          }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
	
	/**
	 * commit() writes synchronously, so a readStatus call right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
      this.status = newStatus;
      SharedPreferences localSharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager", 0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putString("STATUS", newStatus.name());
          localEditor.commit();
        }
      }
    }
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called before this.
	 */
	private void broadcastError(String paramString1, String paramString2)
    {
      Intent localIntent = new Intent();
      localIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.ERROR");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
      if (paramString1 != null)
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", paramString1);
      if (paramString2 != null)
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", paramString2);
      this.broadcastManager.sendBroadcast(localIntent);
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper paramContextWrapper)
	{
		return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
	{
		PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
		return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager. Nothing is sent before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// A loader that is saving is left running so the file is not written halfway.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent paramIntent)
	  {
	    if (paramIntent != null)
	    {
	      String action = paramIntent.getAction();
	      if ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.LOAD".equals(action))
	      {
	        setStatus(PlaylistStatus.LOADING);
	        String fileName = paramIntent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	        // With no max-age extra the default is 86400000 ms (24 h). createLoadIntent always
	        // passes 0 instead.
	        long maxAge = paramIntent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        if ((fileName == null) || ("".equals(fileName)))
	        {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(fileName, null);
	        }
	        else
	        {
	          Playlist localPlaylist1 = loadPlaylist(fileName, maxAge);
	          // Checked after loading because a CANCEL can arrive on the main thread while the
	          // load is running.
	          if ((this.cancelled) || (this.loader != null) && (this.loader.isCancelled()) || (this.expander != null) && (this.expander.isCancelled()))
	          {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(fileName, null);
	          }
	          else if (localPlaylist1 != null)
	          {
	            if (localPlaylist1 != null)
	            {
	              Intent localIntent2 = new Intent();
	              localIntent2.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_LOADED");
	              localIntent2.addCategory("android.intent.category.DEFAULT");
	              // Stored before the broadcast so receivers can read it through
	              // getCurrentPlaylist.
	              currentPlaylist = localPlaylist1;
	              localIntent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
	              localIntent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
	              this.broadcastManager.sendBroadcast(localIntent2);
	            }
	          }
	          else
	          {
	            Intent localIntent1 = new Intent();
	            localIntent1.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            localIntent1.addCategory("android.intent.category.DEFAULT");
	            // The status tells why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
	            localIntent1.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
	            localIntent1.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
	            this.broadcastManager.sendBroadcast(localIntent1);
	          }
	        }
	      }
	      else if ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.EXPAND".equals(action))
	      {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Snapshot of the static field, so later steps work on one playlist even if it is
	    	// replaced.
	    	Playlist localPlaylist3 = currentPlaylist;
	        Playlist localPlaylist2 = null;
	        // Kept so error broadcasts name the playlist that was being expanded.
	        String prevPlaylistId = null;
	        if (localPlaylist3 != null)
	        {
	          prevPlaylistId = localPlaylist3.id;
	          // All four resource ids must be supplied. The default 0 is not a valid resource id,
	          // and getStringArray throws for it.
	          int filesResourceId = paramIntent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
	          int titlesResourceId = paramIntent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int descriptionsResourceId = paramIntent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int typesResourceId = paramIntent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String fileName = paramIntent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	          // A missing file name is null, not "", so it passes this check. savePlaylist then
	          // reports ERROR_SAVING.
	          boolean saveAfterExpanding = (!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	          if (this.cancelled)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, localPlaylist3.id);
	            return;
	          }
	          else if (localPlaylist3 != null)
	          {
	            Resources res = getResources();
	            if (res != null)
	            {
	                this.expander = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.name);
	                if (this.expander != null)
	                {
	                  String[] files = res.getStringArray(filesResourceId);
	                  String[] titles = res.getStringArray(titlesResourceId);
	                  String[] descriptions = res.getStringArray(descriptionsResourceId);
	                  String[] types = res.getStringArray(typesResourceId);
	                  this.expander.description = localPlaylist3.description;
	                  this.expander.author = localPlaylist3.author;
	                  this.expander.category = localPlaylist3.category;
	                  this.expander.version = localPlaylist3.version;
	                  localPlaylist2 = this.expander.addTracks(files, titles, descriptions, types).build();
	                }
	            }
	          }
	          // With no expander and no result, this branch ends in ERROR_EXPANDING.
	          if ((this.expander == null) || (!this.expander.isCancelled()))
	          {
	            if (localPlaylist2 != null)
	            {
	              setStatus(PlaylistStatus.EXPANDED);
	              AudioService.onPlaylistExpanded(localPlaylist2);
	              if (localPlaylist2 != null)
	              {
	                Intent localIntent4 = new Intent();
	                localIntent4.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                localIntent4.addCategory("android.intent.category.DEFAULT");
	                // Replaces the current playlist with the expanded one before receivers are
	                // told.
	                currentPlaylist = localPlaylist2;
	                localIntent4.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
	                this.broadcastManager.sendBroadcast(localIntent4);
	              }
	              // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
	              // to SAVED or ERROR_SAVING.
	              if (saveAfterExpanding)
	                savePlaylist(localPlaylist2, fileName);
	            }
	            else
	            {
	              setStatus(PlaylistStatus.ERROR_EXPANDING);
	              broadcastError(null, prevPlaylistId);
	            }
	          }
	          else
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, prevPlaylistId);
	          }
	        }
	        else
	        {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
	      }
	      else if ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.SAVE".equals(action))
	      {
	        setStatus(PlaylistStatus.SAVING);
	        // If no playlist is loaded, this is null and the save reports ERROR_SAVING.
	        Playlist localPlaylist3 = currentPlaylist;
	        String fileName = paramIntent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	        savePlaylist(localPlaylist3, fileName);
	      }
	    }
	  }
	
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
	{
		// Cancellation is handled here so it takes effect while a queued intent is still being processed
		if ((paramIntent != null) && ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued. onHandleIntent matches no branch for it and ignores
		// it.
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}
}
