/*
 * Runs playlist work in the background, one intent at a time: LOAD reads a playlist file, EXPAND
 * adds tracks from string-array resources to the current playlist, and SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus in the volatile field and in shared
 * preferences, so the static helpers can query progress from any context without a service
 * instance. Results leave through local broadcasts and the static currentPlaylist, which EXPAND
 * and SAVE read, so a successful LOAD or a setCurrentPlaylist call must come first. A CANCEL
 * intent, handled in onStartCommand, sets a flag and cancels the active loader or expander, and
 * onHandleIntent checks for this after the work finishes.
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

public class Audio136465_PlaylistManager extends IntentService
{
	/**
	 * The action and broadcast names below start with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix()
	  {
	    return "com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.";
	  }

	/**
	 * Volatile because onStartCommand and onDestroy cancel it while onHandleIntent uses it on the
	 * worker thread; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing in this class clears the flag, so after a CANCEL every later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it survives between service instances; LOAD and EXPAND replace it only on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio136465_PlaylistManager()
	{
		super("Audio136465_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the freshness check; without this extra,
	 * onHandleIntent defaults to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename)
	  {
	    Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.LOAD", null, context, Audio136465_PlaylistManager.class);
	    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }

	// Loads the playlist from the named file and sets the status; a positive maximum age rejects older files as stale.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	  {
	    Playlist playlist = null;
	    this.loader = new Playlist.PlaylistLoader();
	    if (this.loader != null)
	      try
	      {
	        // The time is taken before loading, so the age runs from when this load began.
	        long now = System.currentTimeMillis();
	        this.loader.load(this, filename);
	        // If the loader is cancelled, this returns null without changing the status, which
	        // stays as the caller left it.
	        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
	        {
	            long age = now - this.loader.timestamp;  //difference between timestamps...
	            // Example: with maxAge 86400000 and a file timestamp 90000000 ms older than now,
	            // age exceeds the limit and the status becomes STALE; a negative age (a timestamp
	            // in the future) is also stale.
	            if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
	            {
		        	playlist = this.loader.getPlaylist(this);
		          	// hasFailed is read again after getPlaylist, so a failure flagged during that
		          	// call gives ERROR_LOADING while the returned playlist still goes to
		          	// AudioService and the caller.
		          	setStatus(this.loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
		          			: PlaylistStatus.FRESH);
		          	AudioService.onPlaylistLoaded(playlist);
	            }
	            else
	            {
		            setStatus(PlaylistStatus.STALE);
		        }
	        }
	        else if (!this.loader.isCancelled())
	        {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	      }
	      catch (FileNotFoundException e)
	      {
	        // This handler must come before the IOException one because FileNotFoundException is a
	        // subclass of IOException.
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException e)
	      {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    return playlist;
	  }

	/**
	 * Falls back to UNKNOWN when the key is missing; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager", 0);
	    if ((prefs != null) && (prefs.contains("STATUS")))
	      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return status;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
    {
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
      {
    	setStatus(PlaylistStatus.SAVING);
    	// Replacing the loader means onDestroy and CANCEL act on this save; onDestroy leaves it
    	// alone while the status is SAVING.
    	this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null)
          try
          {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            // Returning here keeps the success path out of the error handling below.
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
	
	/**
	 * The field is set first, and commit writes synchronously, so readStatus in other components
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
    {
      this.status = newStatus;
      SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager", 0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putString("STATUS", newStatus.name());
          editor.commit();
        }
      }
    }
	
	/**
	 * The broadcast carries the current status, so callers set the status before calling this, as
	 * every caller here does.
	 */
	private void broadcastError(String filename, String playlistId)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null)
        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not the field, so they work from any ContextWrapper
	 * without a running instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it and
		// stays inside the app process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a save in progress can finish.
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

	protected void onHandleIntent(Intent intent)
	  {
	    if (intent != null)
	    {
	      String action = intent.getAction();
	      if ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.LOAD".equals(action))
	      {
	        // Set before any checks so that isLoadingOrExpanding reports true during the whole
	        // load.
	        setStatus(PlaylistStatus.LOADING);
	        String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	        long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        if ((fileName == null) || ("".equals(fileName)))
	        {
	          setStatus(PlaylistStatus.ERROR_LOADING);
	          broadcastError(fileName, null);
	        }
	        else
	        {
	          Playlist playlist = loadPlaylist(fileName, maxAge);
	          // Cancellation wins over the result: a playlist loaded just before the cancel is not
	          // stored in currentPlaylist, although loadPlaylist has already passed it to
	          // AudioService.
	          if ((this.cancelled) || (this.loader != null) && (this.loader.isCancelled()) || (this.expander != null) && (this.expander.isCancelled()))
	          {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(fileName, null);
	          }
	          else if (playlist != null)
	          {
	            if (playlist != null)
	            {
	              Intent broadcastIntent = new Intent();
	              broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_LOADED");
	              broadcastIntent.addCategory("android.intent.category.DEFAULT");
	              // Set only on success, so a failed or stale load keeps the previous playlist.
	              currentPlaylist = playlist;
	              broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
	              broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	              this.broadcastManager.sendBroadcast(broadcastIntent);
	            }
	          }
	          else
	          {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            broadcastIntent.addCategory("android.intent.category.DEFAULT");
	            // The status tells why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
	            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
	            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
	            this.broadcastManager.sendBroadcast(broadcastIntent);
	          }
	        }
	      }
	      else if ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.EXPAND".equals(action))
	      {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	Playlist sourcePlaylist = currentPlaylist;
	        Playlist expandedPlaylist = null;
	        String prevPlaylistId = null;
	        if (sourcePlaylist != null)
	        {
	          prevPlaylistId = sourcePlaylist.id;
	          // All four resource ids are required; with the default 0, getStringArray throws
	          // Resources.NotFoundException, and nothing here catches it.
	          int filesResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
	          int titlesResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int descriptionsResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int typesResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	          // A null file name passes this check because "".equals(null) is false; savePlaylist
	          // then rejects it with ERROR_SAVING.
	          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	          // Checked before any resources are read, so a cancel received earlier skips the
	          // expansion entirely.
	          if (this.cancelled)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, sourcePlaylist.id);
	            return;
	          }
	          else if (sourcePlaylist != null)
	          {
	            Resources res = getResources();
	            if (res != null)
	            {
	                // The expander takes the id and name, and the remaining metadata is copied
	                // across so the expanded playlist keeps it.
	                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	                if (this.expander != null)
	                {
	                  String[] files = res.getStringArray(filesResourceId);
	                  String[] titles = res.getStringArray(titlesResourceId);
	                  String[] descriptions = res.getStringArray(descriptionsResourceId);
	                  String[] types = res.getStringArray(typesResourceId);
	                  this.expander.description = sourcePlaylist.description;
	                  this.expander.author = sourcePlaylist.author;
	                  this.expander.category = sourcePlaylist.category;
	                  this.expander.version = sourcePlaylist.version;
	                  // The four arrays are passed side by side and hold the new tracks' files,
	                  // titles, descriptions and types.
	                  expandedPlaylist = this.expander.addTracks(files, titles, descriptions, types).build();
	                }
	            }
	          }
	          // If the expander was cancelled during the build, the result is discarded and
	          // reported as CANCELLED_EXPANDING.
	          if ((this.expander == null) || (!this.expander.isCancelled()))
	          {
	            if (expandedPlaylist != null)
	            {
	              // AudioService is notified before currentPlaylist is replaced and the broadcast
	              // is sent.
	              setStatus(PlaylistStatus.EXPANDED);
	              AudioService.onPlaylistExpanded(expandedPlaylist);
	              if (expandedPlaylist != null)
	              {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                currentPlaylist = expandedPlaylist;
	                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                this.broadcastManager.sendBroadcast(broadcastIntent);
	              }
	              // Saving overwrites EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
	              if (saveAfterExpanding)
	                savePlaylist(expandedPlaylist, fileName);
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
	          // With no current playlist there is nothing to expand, so no playlist id is
	          // available for the error broadcast.
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
	      }
	      else if ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.SAVE".equals(action))
	      {
	        setStatus(PlaylistStatus.SAVING);
	        Playlist playlist = currentPlaylist;
	        String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	        savePlaylist(playlist, fileName);
	      }
	    }
	  }
	
	/**
	 * The CANCEL intent still goes to super, so it is queued, but onHandleIntent ignores it
	 * because no branch matches its action.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is handled here so it takes effect while a queued intent is still being processed
		if ((intent != null) && ("com.lorvaza.sfxclashroyale.Audio136465.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
			// stopSelf lets the system destroy the service, and onDestroy then cancels any loader
			// or expander that is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
