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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlist files in a background thread.
 */
public class Audio137208_PlaylistManager extends IntentService {
	
	/**
	 * Used to broadcast status messages to any component listening for them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The current {@link Playlist} object that has been loaded.
	 */
	private static Playlist currentPlaylist = null;	
	
	/**
	 * The {@link Playlist.PlaylistLoader} object which does the actual
	 * work of loading and saving a playlist file. We preserve it so that
	 * we can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The {@link Playlist.PlaylistExpander} object which expands a playlist.
	 * We preserve it so that we can cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Current status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Has this manager received a request to cancel?
	 */
	private volatile boolean cancelled;

	/**
	 * Create new intent to ask-to-load a playlist file
	 * @param context context ({@link ContextWrapper})
	 * @param filename name of playlist file to load
	 * @return the created, but not started, {@link Intent}
	 */
	static Intent createLoadIntent(
			Context context,
			String filename
	) {
		// Create new intent
		Intent intent = new Intent(
				"com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.action.LOAD",
				null,
				context,
				Audio137208_PlaylistManager.class
			);
		
		// Set filename
		intent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				filename
			);
		
		// User requested load. Ignore age.
		intent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long)0
			);

		// Max age 0 turns off the age check in loadPlaylist, so a load requested through this
		// intent accepts a file of any age.
		return intent;
	}

	/**
	 * Load playlist from a file
	 * @param filename name of playlist file to load
	 * @param maxAgeMillisecs maximum age, in milliseconds, of file to process
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillisecs
	) {
		// Stays null on every early exit; onHandleIntent treats null as "not loaded" and
		// broadcasts the status current at that moment.
		Playlist result = null;
		// Only assigned in the catch blocks below.
		PlaylistStatus failStatus;
		
		// Create new file loader
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the load, so a slow load does not add to the measured file age.
				long now = System.currentTimeMillis();
				
				// Do the load and unmarshalling
				loader.load(this, filename);
				
				// Were we cancelled, or did loading fail?
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed load is marked ERROR_LOADING. On cancel, status is left as the caller
					// set it (LOADING); onHandleIntent then decides between CANCELLED_LOADING and
					// the not-loaded broadcast.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// Calculate file age
				long age = now - loader.timestamp;
						
				// Is this too old?
				if ((maxAgeMillisecs > 0) &&
					((age < 0) ||
							(age > maxAgeMillisecs)
					)) {
					// too old
					setStatus(PlaylistStatus.STALE);
					// Reached only when maxAgeMillisecs > 0 and the age is negative (lastModified
					// after now) or too large. E.g. max 86,400,000 (one day) and a file changed 25
					// hours ago gives age 90,000,000, so it is STALE.
					return result;
				}
	
				// OK. Create and return the playlist object
				result = loader.getPlaylist(this);
	
				// Status
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
	
				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException nfe) {
				// A missing file gets its own status and no stack trace, unlike other I/O errors.
				failStatus = PlaylistStatus.NOT_FOUND;
				setStatus(failStatus);
			} catch (IOException ioe) {
				// Log it
				ioe.printStackTrace();

				failStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(failStatus);
			}			
		}
		// Non-null only after FRESH has been set and the audio service has been given the
		// playlist.
		return result;		
	}

	/**
	 * Saves the playlist on the worker thread. Status goes SAVING, then SAVED or ERROR_SAVING.
	 * Success broadcasts PLAYLIST_SAVED with the filename; failure broadcasts ERROR.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename
	) {
		// Sanity checks
		if ((playlist == null) ||
				(filename == null) ||
				("".equals(filename))
		) {
			// A null playlist, or a null or empty filename, is rejected before any file is
			// touched.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast error to listeners
			broadcastError(filename, null);				
			return;
		}
		
		// Mark status as being saved
		setStatus(PlaylistStatus.SAVING);
		
		// Create new playlist loader object
		loader = new Playlist.PlaylistLoader(playlist);
		
		// Save playlist			
		if (loader != null) {				
			// Do the marshalling and save
			try {
				// The loader field now holds this saving loader; onDestroy does not cancel it
				// while status is SAVING.
				loader.save(this, filename);
				
				// Set status
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that we saved it
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Add data related to this playlist
				broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);

				// Broadcast it
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException ioe) {
				// Log it
				ioe.printStackTrace();
				
				// Mark error status
				setStatus(PlaylistStatus.ERROR_SAVING);

				// Broadcast error to listeners
				broadcastError(filename, null);				
			}
		}
	}
	
	/**
	 * Persist {@link PlaylistStatus} for use across activity destroys
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Save it
		this.status = status;

		// Persist across activity destroys
		SharedPreferences prefs = this.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager",
				MODE_PRIVATE
			);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						status.name()
				);
				// commit() writes synchronously, so a readStatus on the main thread after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error, along with the current status
	 * 
	 * @param filename name of the playlist file, or {@code null}
	 * @param playlistId id of the playlist, or {@code null}
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		// Null values are left out, so receivers see the extra as absent rather than null.
		if (filename != null) {
			broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Obtain {@link PlaylistStatus} persisted across activity destroys. Executed in main thread!
	 * 
	 * @param context Context (Activity, this) from which to resolve resources
	 * @return the persisted status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Get default status & enumeration values
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Retrieve it
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager",
				MODE_PRIVATE
			);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must be a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException otherwise, so renaming a constant affects values
				// already persisted.
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()
						)
					);
			}
		}
		
		// Return value in enumerated type
		return status;
	}

	public Audio137208_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio137208_PlaylistManager");
	}

	/**
	 * Prefix of the actions and broadcasts of this service
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		// Must stay in step with the action and broadcast strings used throughout this class.
		return "com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.";
	}
	
	/**
	 * Getter for playlist
	 * 
	 * @return reference to current {@link Playlist} object, or {@code null}
	 *         (static)
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives each service instance for as long as the process lives.
		return currentPlaylist;
	}

	/**
	 * Setter for playlist
	 * 
	 * @param currentPlaylist
	 *            reference to {@link Playlist} object to assign (static)
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio137208_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Status query function - Is resource being loaded or expanded?
	 * 
	 * Executed in main thread; Read from shared preferences persisted across
	 * activity pause/resume
	 * 
	 * @param context
	 *            {@link ContextWrapper} from which to resolve resources
	 * @return true if the playlist service is expanding or loading, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so the answer holds after an activity is recreated and also
		// after the service has stopped.
		PlaylistStatus status = Audio137208_PlaylistManager.readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Status query function - Is resource being expanded?
	 * 
	 * Executed in main thread; Read from shared preferences persisted across
	 * activity pause/resume
	 * 
	 * @param context
	 *            {@link ContextWrapper} from which to resolve resources
	 * @return true if the playlist service is expanding, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio137208_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Status query function - Is file being saved or expanded? Executed in main
	 * thread; Read from shared preferences persisted across activity
	 * pause/resume
	 * 
	 * @param context
	 *            {@link ContextWrapper} from which to resolve resources
	 * @return true if the playlist service is expanding or saving, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio137208_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    
        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);		
    }	
	
    /**
     * A running or pending loader is not cancelled while SAVING, so an unfinished save is allowed
     * to complete.
     */
    @Override
    public void onDestroy() {
    	// If necessary, signal that we should kill loader
    	if ((status != PlaylistStatus.SAVING) &&
    		(loader != null)
		) {
    		if (loader.isRunning() ||
    				loader.isPending()
    		) {
    			// Cancellation is signalled through the loader's state field.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	// If necessary, signal expander that it should kill itself.
    	if ((expander != null) && 
    			(expander.isRunning() ||
    					expander.isPending())
    	) {
    		expander.cancel();

    	}
    	super.onDestroy();
    }
    
    /**
     * Handle requests to perform actions in background thread
     * 
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can hand a null intent here, so every action check sits inside this test.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before validation, so isLoadingOrExpanding is true from the start of
				// the request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent
						.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

				// Default maximum age: 1 day				
				final long defaultAge = 
						(24L * 60L * 60L * 1000L); 

				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				// newLoadIntent always sets 0, so its loads never go stale.
				final long maxAgeInMilliseconds = intent.getLongExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
						defaultAge);
				
				// Make sure a filename was specified
				if ((filename == null) || ("".equals(filename))
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error to listeners
					broadcastError(filename, null);
					return;
				}

				// Load a playlist from a file
				Playlist playlist = loadPlaylist(
						filename,
						maxAgeInMilliseconds
				);
				
				// Were we cancelled, or was the loader or expander cancelled?
				if (cancelled ||
						((loader != null) &&
								loader.isCancelled()) ||
						((expander != null) &&
								expander.isCancelled())) {
					// loadPlaylist may already have passed the playlist to AudioService; only the
					// current playlist and the loaded broadcast are skipped.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Were we successful in loading the playlist?
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast that we loaded it
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the loaded playlist
						setCurrentPlaylist(playlist);
										
						// Set extras
						broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
						// The current playlist is already replaced when this broadcast goes out.
						broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						
						// Broadcast it
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
					
					// Done for now.
					return;
				} else {
					// We didn't load it.
					
					// Broadcast that we didn't load it
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Add data related to this playlist
					broadcastIntent.putExtra(
							"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
							filename);					

					// Broadcast it
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.action.EXPAND".equals(action)) {
				// Start expanding it						
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the playlist kept by an earlier LOAD or EXPAND; with none, it reports
				// ERROR_EXPANDING with no filename or id.
				final Playlist playlist = getCurrentPlaylist();
				Playlist newPlaylist = null;

				if (playlist != null) {
					final String playlistId = playlist.id;
	
					// Resource identifiers passed in to the service				
					final int tracksResId = intent
							.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
			
					// All four resource ids default to 0 when missing. Each must name a string
					// array, or getStringArray throws Resources.NotFoundException.
					final int titlesResId = intent
							.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
			
					final int descriptionsResId = intent
							.getIntExtra(
									"com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			
					final int trackTypesResId = intent.getIntExtra(
							"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
					final String filename = intent
							.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

					// An empty filename turns off saving even when it was requested. A null
					// filename still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false
							: intent.getBooleanExtra(
									"com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Were we cancelled?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Cancelled before any expansion work was started.
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// Otherwise, expand the playlist from resources
						Resources res = getResources();
						if (res != null) {
							// Create playlist expander object
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
							
							// Expand playlist
							if (expander != null) {
								// Resolve resource identifiers to resources
								String[] tracks = res.getStringArray(tracksResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copy fields from existing playlist
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;

								// Expand the playlist and obtain the result
								newPlaylist = expander.addTracks(
										tracks,
										titles,
										descriptions,
										trackTypes
								).build();
							}
						}	
					}
					// Did we get cancelled instead?
					if ((expander != null) && expander.isCancelled()) {
						// Cancellation during addTracks() discards the result, even when one was
						// built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Was the new playlist loaded?
					if (newPlaylist != null) {
						// Mark status as expanded
						setStatus(PlaylistStatus.EXPANDED);
											
						// Tell the audio service about the expansion
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							// Broadcast that we expanded it
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Keep the expanded playlist
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
						
							// Broadcast it
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
	
						// Save the expanded playlist
						if (saveAfterExpanding) {
							// Runs on the same worker thread after the broadcast; status moves
							// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Mark loading error status
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast error to listeners
						broadcastError(null, playlistId);				
					}								
				} else {
					// No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error to listeners
					broadcastError(null, null);
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.action.SAVE".equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);		
				
				// Obtain arguments
				Playlist playlist = getCurrentPlaylist();
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				String filename = intent
						.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				
				savePlaylist(
						playlist,
						filename);
				
			} else if ("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Handle CANCEL action
	 * 
	 * @param intent
	 *            the {@link Intent} to be handled
	 * @param flags
	 *            possible flags on intent
	 * @param startId
	 *            unique ID for this start request
	 * @return application-defined value indicating how to deal with this
	 *         request/intent
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL
			// here lets it reach work already running, instead of waiting behind it in the worker
			// queue.
			if ("com.lorvaza.sfxclashroyale.Audio137208.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Set the flag
		    	cancelled = true;

				// If necessary, signal that we should kill loader
		    	if (loader != null) {
	    			// The loader and expander fields are volatile, so the worker thread sees this
	    			// change.
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}

		    	// If necessary, signal expander that it should kill itself.
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				
				// onDestroy also cancels a running loader or expander, except a loader that is
				// saving.
				stopSelf();
			}
		}
		
		// CANCEL is still queued to onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
