/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a named file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and stores the result
 * in a static current playlist that every instance shares. An expand builds a new playlist from
 * that current one plus string-array resources, and a save writes the current playlist to a file.
 * Each step records its PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static helpers. Cancel requests are intercepted in
 * onStartCommand so they can flag a task that is already running.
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

public class Audio505735_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX="com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager.";
	public static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	public static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	
	public static final String BROADCAST_ACTION_PREFIX=ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_ACTION_ERROR=BROADCAST_ACTION_PREFIX+"ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED=BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED=BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED=BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED=BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	
	/**
	 * Extra keys use a different prefix than the actions, so receivers must use these constants
	 * rather than build keys from ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX="com.lorvaza.sfxclashroyale.PlaylistManager.";
	public static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file; the status is stored in it under the STATUS key as an
	 * enum name.
	 */
	private static final String PRIVATE_PREF_KEY="com.lorvaza.sfxclashroyale.Audio505735.PlaylistManager";
	private static final String PRIVATE_PREF_STATUS="STATUS";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Static, so it outlives a destroyed service instance while the process lives; an expand needs
	 * it to be set first.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio505735_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio505735_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent=new Intent(ACTION_LOAD, null, context, Audio505735_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, because loadPlaylist applies the age only
		// when it is above zero; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings=context.getSharedPreferences(PRIVATE_PREF_KEY, 0);
		if (settings!=null)
		{
			if (settings.contains(PRIVATE_PREF_STATUS))
			{
				String resultString=settings.getString(PRIVATE_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result=PlaylistStatus.valueOf(resultString);
			}
		}
		
		return result;
	}

	/**
	 * @return the ACTION_PREFIX
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean result=false;
		
		PlaylistStatus storedStatus=readStatus(context);
		switch (storedStatus)
		{
			case EXPANDING:
				result=true;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so any component with a context can call
	 * it, even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result=false;
		
		PlaylistStatus storedStatus=readStatus(context);
		switch (storedStatus)
		{
			case LOADING:
			case EXPANDING:
				result=true;
				break;
			default:
				break;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result=false;
		
		PlaylistStatus storedStatus=readStatus(context);
		switch (storedStatus)
		{
			case SAVING:
			case EXPANDING:
				result=true;
				break;
			default:
				break;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// fileTask also holds the saver, so the SAVING check leaves a save alone while a pending
		// or running load is marked cancelled.
		if (status!=PlaylistStatus.SAVING && fileTask!=null && (fileTask.isPending() || fileTask.isRunning()))
		{
			fileTask.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask!=null && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!=null)
		{
			final String action=intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				final String fileName;
				final long maxAgeMillis;
				
				Playlist newPlaylist=null;
				
				// LOADING is persisted before the file name is checked, so a missing name then
				// overwrites it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				fileName=intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the extra is absent.
				maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName==null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				newPlaylist=loadPlaylist(fileName, maxAgeMillis);
				
				// The load blocks, so a cancel that arrives meanwhile is seen here; expandTask
				// still holds the expander of any earlier expand in this instance, so its
				// cancelled state also counts.
				if (cancelled
					|| (fileTask!=null && fileTask.isCancelled())
					|| (expandTask!=null && expandTask.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (newPlaylist!=null)
				{
					if (newPlaylist!=null)
					{
						Intent loadedIntent=new Intent();
						loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist=newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent notLoadedIntent=new Intent();
					notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
		
				final String fileName;
				final boolean save;
				int resTracks, resTitles, resArtists, resTypes;

				Playlist playlist=currentPlaylist, expandedPlaylist=null;
				
				// Cannot expand playlist if playlist has not yet been loaded.
				if (playlist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId=playlist.id;
				// An absent extra yields resource id 0, which getStringArray rejects with
				// Resources.NotFoundException.
				resTracks=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				resTitles=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				resArtists=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				resTypes=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName=intent.getStringExtra(EXTRA_FILENAME);
				// For example, a null file name with the flag set gives save true, because
				// "".equals(null) is false; savePlaylist then rejects the null and reports
				// ERROR_SAVING.
				save= !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist!=null)
				{
					Resources res=getResources();
					if (res!=null)
					{
						// The expander starts from the current playlist's id and name; the other
						// metadata is copied into it below.
						expandTask=new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expandTask!=null)
						{
							String[] files=res.getStringArray(resTracks);
							String[] titles=res.getStringArray(resTitles);
							String[] descriptions=res.getStringArray(resArtists);
							String[] types=res.getStringArray(resTypes);
							
							expandTask.description=playlist.description;
							expandTask.category=playlist.category;
							expandTask.author=playlist.author;
							expandTask.version=playlist.version;
						
							// addTracks returns an expander that build turns into a new playlist;
							// the current playlist is replaced only after a successful build.
							Playlist.PlaylistExpander expander=expandTask.addTracks(files, titles, descriptions, types);
							expandedPlaylist=expander.build();
						}
					}
				}
				
				// Catches a cancel that came from onStartCommand while the tracks were being added
				// or built.
				if (expandTask!=null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist!=null)
				{
					// EXPANDED is set before AudioService and receivers are notified; if a save
					// follows, the status moves on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist!=null)
					{
						Intent expandedIntent=new Intent();
						expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Later save actions then write the expanded playlist.
						currentPlaylist=expandedPlaylist;
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					if (save)
					{
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
		
				final String fileName;
				
				fileName=intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents behind the one being handled, so a cancel has to be handled
		// here, on the main thread, to reach a task that is already running; the super call still
		// queues it, and onHandleIntent ignores it.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled=true;
			if (fileTask!=null)
			{
				fileTask.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask!=null)
			{
				expandTask.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. The status
	 * tells which, except that a cancel leaves LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result=null;
		fileTask=new Playlist.PlaylistLoader();
		if (fileTask!=null)
		{
			try
			{
				
				// Taken before the load, so the age is measured from the start of the request.
				long now=System.currentTimeMillis();
				fileTask.load(this, fileName);
				if (fileTask.isCancelled() || fileTask.hasFailed())
				{
					if (!fileTask.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// For example, a timestamp 90,000,000 ms before now with the default limit of
				// 86,400,000 gives STALE and a null result; a timestamp in the future makes the
				// age negative and is also treated as stale.
				long age=now-fileTask.timestamp;
				if (maxAgeMillis>0L && (age<0L || age>maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result=fileTask.getPlaylist(this);
					// hasFailed is checked again after getPlaylist, and AudioService is told about
					// whatever came back either way.
					setStatus(fileTask.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Success returns early; any failed precondition or IOException falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist!=null && fileName!=null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// fileTask is replaced by a loader that wraps the playlist to save, which is why
			// onDestroy checks for SAVING.
			fileTask=new Playlist.PlaylistLoader(playlist);
			if (fileTask!=null)
			{
				try
				{
					fileTask.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent=new Intent();
					savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is what broadcasts report, while the preference is what the static helpers
		// read, so both are updated together.
		status=newStatus;
		SharedPreferences settings=getSharedPreferences(PRIVATE_PREF_KEY, 0);

		if (settings!=null)
		{
			SharedPreferences.Editor prefEditor=settings.edit();
			
			if (prefEditor!=null)
			{
				String statusString=newStatus.name();
				prefEditor.putString(PRIVATE_PREF_STATUS, statusString);
				// commit writes synchronously on the worker thread, so the stored value is updated
				// before the next step runs.
				prefEditor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent=new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so every caller sets the error status
		// first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName!=null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId!=null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * @param newPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		// Lets other components replace the shared playlist, for example before sending a save
		// action.
		if (currentPlaylist!=newPlaylist)
		{
			currentPlaylist=newPlaylist;
		}
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
