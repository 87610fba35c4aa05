/*
 * Loads, expands and saves a playlist on the IntentService worker thread and keeps the result in
 * the static currentPlaylist, which other components read and set through the static accessors.
 * Each step writes its progress to SharedPreferences through setStatus, so the static readStatus
 * helpers can report it without a reference to the service, and each outcome goes out as a local
 * broadcast. Expand and save act on currentPlaylist, so a load (or setCurrentPlaylist) must come
 * first. A cancel intent is handled on the main thread in onStartCommand, and the worker checks
 * the cancel flags after it loads or expands.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio132574_PlaylistManager extends IntentService {

	/**
	 * The loader and expander fields are volatile because the worker thread creates them in
	 * onHandleIntent while onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader playlistLoader;
	private volatile com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only in onStartCommand and never cleared here, so after a cancel, later load or expand
	 * intents handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each short-lived service instance and stays reachable
	 * through getCurrentPlaylist.
	 */
	private static com.lorvaza.sfxclashroyale.Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public final static String PLAYLISTMANAGERINTENT_PREFIX = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.";
	public final static String ACTION_LOAD_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.LOAD";	
	public final static String ACTION_EXPAND_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.CANCEL";
	public final static String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.action.SAVE";
	
	public final static String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager.broadcast.ERROR";
	
	public final static String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	
	public final static String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACKTYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String PLAYLISTMANAGER_PREFS = "com.lorvaza.sfxclashroyale.Audio132574.PlaylistManager";
	private final static String PLAYLISTMANAGER_PREFS_STATUS = "STATUS";
	
	public Audio132574_PlaylistManager()
	{
		super("Audio132574_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			if (prefs.contains(PLAYLISTMANAGER_PREFS_STATUS))
			{
				final String playlistStatusString = prefs.getString(PLAYLISTMANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				storedStatus = PlaylistStatus.valueOf(playlistStatusString);
			}
		}
		
		return storedStatus;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus storedStatus = readStatus(context);
		return ( (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus storedStatus = readStatus(context);
		return ( (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
	}
	
	
	static void setCurrentPlaylist(com.lorvaza.sfxclashroyale.Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Creates an intent that asks this service to load the playlist saved
	 * under the given file name, with no limit on the age of the saved data.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent playlistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio132574_PlaylistManager.class);
		
		playlistIntent.putExtra(EXTRA_FILENAME, playlistFileName);		
		// A value of 0 turns off the staleness check in loadPlaylist, which only tests age when
		// maxAge > 0; an intent without this extra would get the one-day default (86400000 ms)
		// instead.
		playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistIntent;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through broadcastManager, and onCreate runs before
		// any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy()
	{
		// A save in progress is left running; only a load is cancelled, by setting the loader
		// state directly, while the expander is stopped with cancel().
		if (status != PlaylistStatus.SAVING)
		{
			if (null != playlistLoader)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != playlistExpander)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}			
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The intent still goes to super and reaches
		// onHandleIntent, which ignores it.
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{				
				cancelled = true;
         
				if (null != playlistLoader)
				{
					playlistLoader.state = com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
            
				stopSelf();
				
			}			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{				
				// Written before any work starts so isLoadingOrExpanding sees the load at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;
				// A null or empty file name ends the load with ERROR_LOADING before any loader is
				// created.
				if ( (null != playlistFileName) && !"".equals(playlistFileName) )
				{
					playlist = loadPlaylist(playlistFileName, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				// The expander flag refers to an earlier expand handled by this instance. Any of
				// the three flags turns a finished load into CANCELLED_LOADING, even if a playlist
				// was returned.
				if (cancelled || 
						((null != playlistLoader) && playlistLoader.isCancelled()) 
						|| ((null != playlistExpander) && playlistExpander.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				if (null != playlist)
				{
					onPlaylistLoaded(playlistFileName, playlist);
				}
				else
				{
					// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
					// carries the reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);				
				// Reads the static field once, so a later setCurrentPlaylist call does not change
				// the playlist being expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (null != playlistToExpand)
				{
					Playlist expandedPlaylist = null;
					String originalPlaylistId = playlistToExpand.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but onSavePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (null != playlistToExpand)
					{
						final Resources resources = getResources();
						if (null != resources)
						{
							// Replaces the field before building, so a cancel from onStartCommand
							// reaches this expander.
							playlistExpander = new com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);							
							if (null != playlistExpander)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] tracktypes = resources.getStringArray(tracktypesResId);

								playlistExpander.folder = playlistToExpand.folder;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.id = playlistToExpand.id;
								playlistExpander.author = playlistToExpand.author;

								// The four arrays are passed in matching order to addTracks, and
								// build() returns the expanded playlist.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes)	.build();
							}
						}
					}

					// A cancel during the build wins over a result that was built anyway.
					if ( ((null != playlistExpander) && playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}

					if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; onPlaylistExpanded then replaces
						// currentPlaylist and broadcasts, and the save uses expandedPlaylist
						// directly.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						onPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							onSavePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}

				}
				else
				{
					// With no current playlist there is neither a file name nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{				
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// onSavePlaylist validates its inputs and sets SAVING again itself, because the
				// expand path calls it too.
				onSavePlaylist(playlistToSave, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}		
	}

	void onPlaylistExpanded(Playlist playlist)
	{
		if (null != playlist)
		{
			final Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist see the expanded playlist.
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}			
	}	
	
	void onPlaylistLoaded(String filename, Playlist playlist)
	{
		if (null != playlist)
		{
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As on expansion, the new playlist is stored before the broadcast goes out.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}		
	}
	
	private void onSavePlaylist(Playlist playlistToSave, String playlistFilename)
	{
		// A null playlist or a null or empty file name ends as ERROR_SAVING with only the file
		// name reported.
		if ( (null == playlistToSave) || (null == playlistFilename) || "".equals(playlistFilename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader that does the save replaces the field; onDestroy does not cancel it while the
		// status is SAVING.
		playlistLoader = new com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader(playlistToSave);
		if (null == playlistLoader)
		{
			return;
		}
		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(intent);				
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
	}
	
	/**
	 * Loads the playlist saved under the given file name. Returns null if
	 * loading fails or is cancelled, or if maxAge is positive and the saved
	 * data is older than maxAge milliseconds.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader();
		if (null != playlistLoader)
		{
			try {
				// The time is read before load so the age is measured from when loading began.
				// Example: maxAge 86400000 and a timestamp 90000000 ms earlier give diff 90000000
				// > maxAge, so the result is STALE.
				final long millisecs_now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				
				// Returns null; a failure that is not a cancel sets ERROR_LOADING, and onHandleIntent
				// then checks the cancel flags.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// A cancelled load keeps the LOADING status, and onHandleIntent then sets
					// CANCELLED_LOADING from the loader flag.
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				//Check for staleness of the loaded playlist data
				final long playlistLoadTime = playlistLoader.timestamp;
				final long diff = (millisecs_now - playlistLoadTime);		            
				if (maxAge > 0)
				{
					// A negative diff, meaning the stored timestamp is later than now, is also
					// treated as stale.
					if ( (diff < 0) || (diff > maxAge) )
					{                                
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = playlistLoader.getPlaylist(this);
				// If getPlaylist fails, the status becomes ERROR_LOADING, but the playlist is
				// still returned and AudioService.onPlaylistLoaded is still called with it.
				setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
						: PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}	

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;		
		final SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString(PLAYLISTMANAGER_PREFS_STATUS, status.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value.
				prefsEditor.commit();
			}
		}				
	}
	
	private void broadcastError(String playlistFilename, String playlistId)
	{
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and id extras are added only when non-null, so receivers must handle either one
		// being absent.
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != playlistFilename)
		{
			playlistErrorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (null != playlistId)
		{
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}
	
	public static String getActionPrefix()
	{
		return PLAYLISTMANAGERINTENT_PREFIX;
	}
}
