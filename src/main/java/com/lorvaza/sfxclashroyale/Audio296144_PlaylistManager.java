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

// Handles loading, expanding and saving of playlists on a separate worker thread.
// An IntentService is used so that this work can go on even when the user isn't
// currently working with the UI.
public class Audio296144_PlaylistManager extends IntentService
{
	/**
	 * Every ACTION_ and BROADCAST_ string is built from this prefix, so changing it changes what
	 * the manifest filters and receivers must match.
	 */
	public static String getActionPrefix()
	{
		return "com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager.";
	}

	// Constants for accessing shared preferences
	private final static String PREF_FILE = "com.lorvaza.sfxclashroyale.Audio296144.PlaylistManager";
	/**
	 * The status is stored under this key as a PlaylistStatus name, so readStatus() can read it
	 * without a running service instance.
	 */
	private final static String PREF_STATUS = "STATUS";

	// Intents we can handle
	public final static String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	public final static String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	public final static String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
	// Intents we can notify listeners with
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// the key for the extra in the Intent
	public final static String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

	/**
	 * This is an in-memory copy of the status; broadcastError() reads it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistFile; // filled in by the loadPlaylist() and savePlaylist() methods
	private volatile Playlist.PlaylistExpander playlistExpander; // set in onHandleIntent() method during expand action

	// The current in-use Playlist after it's been successfully loaded & expanded:
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
	 * thread, so it must stay volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	// Builds an Intent that asks this service to load the named playlist, whatever its age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio296144_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns the age check off, because loadPlaylist() tests age only when the limit
		// is above 0. Without this extra, the 24-hour default applies.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// Constructs a new Playlist file loader and invokes it to load up the playlist
	// with the specified name.  Then updates the internal status and returns the
	// Playlist if success -- else null if error or couldn't load a fresh playlist.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		playlistFile = new Playlist.PlaylistLoader(); // FIXTHIS: protect against multiple threads hitting this simultaneously?
		Playlist newPlaylist = null;
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load starts, so a slow load does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis(); // when are we doing this, apx?
				playlistFile.load(this, filename); // and do the load
				// On cancel this returns null without touching the status, so it stays as the
				// caller set it (LOADING); on failure it sets ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if (!playlistFile.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return newPlaylist; // loader stopped mid-load
				}
				// See how long it was between the time the local file was saved and when we
				// started loading it just now:
				long ageMilliSecs = now - playlistFile.timestamp;
				// A negative age (saved time later than now) also counts as stale. For example,
				// with a limit of 86,400,000 ms (24 h), a file saved 25 h ago has an age of
				// 90,000,000 ms and is STALE.
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
				{
					// The playlist is old -- let the caller know.  It's their job to decide
					// what to do about it.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Got the playlist loaded. Now turn it into a Playlist Data Structure.
				newPlaylist = playlistFile.getPlaylist(this);
				setStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING
						: PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent() sets currentPlaylist and sends
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Reached only after an exception, so the result here is null.
		return newPlaylist;
	}

	// Allow an Activity or the AudioService to query the status of any background tasks:
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs = cw.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (appPrefs != null && appPrefs.contains(PREF_STATUS))
		{
			String statusName = appPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException if the stored name is no longer a
			// constant, so renaming PlaylistStatus values breaks statuses already saved.
			thisStatus = PlaylistStatus.valueOf(statusName);
		}
		return thisStatus;
	}

	// Allow the AudioService to fetch the currently selected playlist without having to load it up:
	static Playlist getCurrentPlaylist()
	{
		// This static field is shared by every instance. It is written on the worker thread (load
		// and expand) and through setCurrentPlaylist().
		return currentPlaylist;
	}
	// Allow the AudioService to set the currently selected playlist
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * These checks read the persisted status, which stays in place after the service stops.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus thisStatus = readStatus(cw);
		return ((thisStatus == PlaylistStatus.LOADING) || (thisStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus thisStatus = readStatus(cw);
		return ((thisStatus == PlaylistStatus.SAVING) || (thisStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus thisStatus = readStatus(cw);
		return (thisStatus == PlaylistStatus.EXPANDING);
	}

	// Saves the given playlist under the given filename, updates the internal status
	// and lets listeners know whether it worked.
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			// FIXTHIS: should we worry about overwriting an existing file of the same name?  SHOWWARNING?
			// FIXTHIS: protect against multiple threads hitting this simultaneously?
			setStatus(PlaylistStatus.SAVING);
			// Make a brand-new PlaylistLoader and fill it with the playlist to save:
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile == null)
				return;
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Let all interested parties know that we just saved a playlist
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// The early return means the error path below runs only for bad arguments or an
				// IOException.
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
	 * Callers set the status before broadcasting, because broadcastError() and the NOT_LOADED
	 * broadcast copy it into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences appPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (appPrefs != null)
		{
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null)
			{
				appPrefsEditor.putString(PREF_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus() elsewhere sees the new value as
				// soon as this returns.
				appPrefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	// "onHandleIntent" will handle a load/expand/save request (scheduled by an Intent)
	// asynchronously on this separate thread.
	public Audio296144_PlaylistManager()
	{
		// This is the name of the worker thread that runs onHandleIntent().
		super("Audio296144_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager. onCreate() runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Only loading or parsing is cancelled here; a save in progress is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		// Stop any load or expansion that is still going on
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() == true
				|| playlistFile.isRunning() == true))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// If it's a request to load in a playlist, grab the filename
			// and expiration timeout parameters:
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is set before the filename is checked, so a missing name then turns it
				// into ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Playlist on client side is good as long as it's less than 1 day (24 hours, default) old
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// build a playlist by reading in the file and break it up into its component pieces:
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist, with max-age timeout:
					Playlist thisPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel takes precedence over a loaded playlist. In that case
					// currentPlaylist is not replaced and no LOADED broadcast is sent.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled() == true)
							|| (playlistExpander != null && playlistExpander.isCancelled() == true))
					{
						// Request to cancel loading occurred during execution:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (thisPlaylist != null) // got a playlist back
					{
						if (thisPlaylist != null)
						{
							// Let all interested parties know that we just loaded a playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist() get the new playlist.
							Audio296144_PlaylistManager.currentPlaylist = thisPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Also broadcast to anybody listening that we DIDN'T load up the requested playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers whether the playlist was STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist()
				// must happen first.
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist (this only makes sense to do when we've loaded up the
				// most recent playlist via LOAD).
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				Playlist validatedOrExpandedPlaylist = null;
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					// Take the existing list of names, titles, descriptions, and types
					// from the resources, and run PlaylistExpander on them:
					int namesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// figure out if there's a name, and whether to save after expanding
					String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savedFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) ? true : false;
					if (cancelled == true)
					{
						// Request to cancel expansion occurred during execution:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources playlistResources = this.getResources(); // get this when actually loading it in, to make sure we're in the current language
						if (playlistResources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							if (playlistExpander != null)
							{
								// Get the arrays from the resources:
								String[] mNames = playlistResources.getStringArray(namesResId);
								String[] mTitles = playlistResources.getStringArray(titlesResId);
								String[] mDescriptions = playlistResources
										.getStringArray(descriptionsResId);
								String[] mTypes = playlistResources.getStringArray(typesResId);
								// Carry the playlist's settings over to the expander:
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.version = playlistToExpand.version;
								// build() makes the expanded result; a null result leads to
								// ERROR_EXPANDING.
								validatedOrExpandedPlaylist = playlistExpander.addTracks(mNames, mTitles,
										mDescriptions, mTypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence over a finished result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Request to cancel expansion occurred during execution:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (validatedOrExpandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, and is told before
						// currentPlaylist is replaced with the expanded one.
						AudioService.onPlaylistExpanded(validatedOrExpandedPlaylist);
						if (validatedOrExpandedPlaylist != null)
						{
							// Let all interested parties know that we just expanded a playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio296144_PlaylistManager.currentPlaylist = validatedOrExpandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									validatedOrExpandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread after the EXPANDED broadcast.
						// It replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true)
						{
							// FIXTHIS: Does this lead to multiple threads having access to the Android
							// SD card or phone memory simultaneously?
							savePlaylist(validatedOrExpandedPlaylist, savedFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist() sets SAVING again and saves whatever currentPlaylist holds at
				// this moment.
				setStatus(PlaylistStatus.SAVING);
				// get the current playlist in the playlist manager:
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Cancel requests are handled in onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker is still busy.
	 */
	@Override
	public int onStartCommand(Intent thisIntent, int flags, int startId)
	{
		if (thisIntent != null)
		{
			final String action = thisIntent.getAction();
			// A cancel request is handled right away instead of being queued:
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// Stop an in-progress playlist load/expand by telling the loader
				// and the expander to stop.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf() with no start ID stops the service even if requests are still queued,
				// so those requests may never be handled.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(thisIntent, flags, startId);
	}

}
