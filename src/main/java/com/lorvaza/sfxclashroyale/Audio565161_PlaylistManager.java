/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time, for other
 * components that start it with LOAD, EXPAND, SAVE or CANCEL actions built from getActionPrefix().
 * Each job records its progress with setStatus(), which keeps the status in a volatile field and
 * also in shared preferences, so readStatus() and the is... helpers can check it from outside the
 * service. Each outcome goes out as a local broadcast whose extras carry the filename, playlist id
 * or status name. The static currentPlaylist carries a loaded or expanded playlist into a later
 * EXPAND or SAVE job. A CANCEL intent is acted on in onStartCommand(), so it can stop the loader
 * or expander while a job is still running.
 */
package com.lorvaza.sfxclashroyale;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.IOException;

/**
 * onHandleIntent() runs on the IntentService worker thread, while onStartCommand(), onCreate() and
 * onDestroy() run on the main thread; the volatile fields below are the ones both threads touch.
 */
public class Audio565161_PlaylistManager
	extends android.app.IntentService
{

// class data

	private static Playlist currentPlaylist;


// instance data

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set when an EXPAND job starts expanding and never cleared, so the cancel checks in later
	 * jobs of this instance still see a previous expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate(); save() and broadcastError() rely on it and so are only valid after
	 * onCreate().
	 */
	private android.support.v4.content.LocalBroadcastManager
		broadcaster;
	/**
	 * Mirror of the value last written by setStatus(); broadcastError() and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before either one runs.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL in onStartCommand() and never reset, so for the rest of this instance's
	 * life every later LOAD reports CANCELLED_LOADING and every later EXPAND stops early.
	 */
	private volatile boolean cancelled;






// static methods

	static Intent createLoadIntent(
			android.content.Context
						context,
			String		loadFilename
		)
		{
		Intent
			rval;


		// The action string here equals getActionPrefix() + "action.LOAD", which is what
		// onHandleIntent() matches against.
		rval = new Intent(
			"com.lorvaza.sfxclashroyale"
				+ ".Audio565161.PlaylistManager"
				+ ".action.LOAD",
			null,
			context,
			Audio565161_PlaylistManager
				.class
			);

		rval.putExtra(
			"com.lorvaza.sfxclashroyale"
				+ ".PlaylistManager"
				+ ".extra.FILENAME",
			loadFilename
			);
		// A max age of 0 turns off the staleness test in load(), because that test needs
		// loadMaxAgeMillis > 0; the one-day default only applies when this extra is absent.
		rval.putExtra(
			"com.lorvaza.sfxclashroyale"
				+ ".PlaylistManager"
				+ ".extra.MAX_AGE_MILLISECS", 0l
			);


		return rval;

		} //createLoadIntent()




	static PlaylistStatus readStatus(
		ContextWrapper contextWrapper
	)
	{

		PlaylistStatus
			rval = PlaylistStatus
				.UNKNOWN;

		// The preferences file name is the action prefix without its trailing dot; setStatus()
		// builds the same name, and both must agree for the status to be read back.
		android.content.SharedPreferences
			prefs = contextWrapper
			.getSharedPreferences(
				Audio565161_PlaylistManager
					.getActionPrefix()
					.substring(
						0,
						Audio565161_PlaylistManager
							.getActionPrefix()
							.length() - 1
						),
				0
			);

		if(
			null != prefs
			&&
			prefs.contains(
				"STATUS"
				)
			)
			{
			// valueOf() needs the stored text to be an exact constant name; setStatus() only ever
			// stores status.name(), so values it writes read back as the same constant.
			rval = PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS",
					PlaylistStatus
						.UNKNOWN.name()
					)
				);

			}


		return rval;

		} //readStatus()




	public static String getActionPrefix()
	{

		return "com.lorvaza.sfxclashroyale"
			+ ".Audio565161.PlaylistManager"
			+ ".";

	} //getActionPrefix()




	static Playlist getCurrentPlaylist()
	{

		return currentPlaylist;

	} //getCurrentPlaylist()




	static boolean isExpanding(
		ContextWrapper contextWrapper
	)
	{

		// These helpers read the stored status on each call, so they reflect the last setStatus()
		// from any instance of the service, not live worker progress.
		return
			Audio565161_PlaylistManager
				.readStatus(
					contextWrapper
					)
			==
			PlaylistStatus
				.EXPANDING;

	} //isExpanding()




	static boolean isLoadingOrExpanding(
		ContextWrapper contextWrapper
	)
	{

		PlaylistStatus
			playlistStatus =
				Audio565161_PlaylistManager
					.readStatus(
						contextWrapper
						);


		return
			playlistStatus
				== PlaylistStatus
				.LOADING
			||
			playlistStatus ==
			PlaylistStatus.EXPANDING;

	} //isLoadingOrExpanding()




	static boolean isSavingOrExpanding(
		ContextWrapper contextWrapper
	)
	{

		PlaylistStatus
			playlistStatus =
				Audio565161_PlaylistManager
					.readStatus(
						contextWrapper
						);


		return
			playlistStatus
				== PlaylistStatus
				.SAVING
			||
			playlistStatus ==
			PlaylistStatus.EXPANDING;

	} //isSavingOrExpanding()




	static void setCurrentPlaylist(
		Playlist playlist
	)
	{

		currentPlaylist = playlist;

	} //setCurrentPlaylist()




// constructors

	public Audio565161_PlaylistManager()
	{
		super(
			"Audio565161_PlaylistManager"
			);

		status = PlaylistStatus.UNKNOWN;

	} //default constructor







// instance methods

	private Playlist load(
		String loadFilename,
		long loadMaxAgeMillis
	)
	{

		// A new loader replaces any earlier one, so onStartCommand() and onDestroy() cancel the
		// one that is currently loading.
		this.loader =
			new Playlist
				.PlaylistLoader();
		Playlist
			rval = null;


		if ( null != this.loader )
			{

			PlaylistStatus
				setStatus = null;

			try
				{
					// The time is taken before the load runs, so the age is measured against the
					// moment the load began.
					long
						now = System
							.currentTimeMillis();


					this.loader
						.load(
							this,
							loadFilename
						);


					if (
							!this.loader
								.isCancelled()
							&&
							!this.loader
								.hasFailed()
						)
						{

						// The timestamp comes from the loaded data, so the age is how old the
						// saved playlist is, not how long loading took.
						long loadAge = (
								now
								-
								this.loader.timestamp
							);

						// Example: with a max age of 86400000 and a timestamp 90000000 ms before
						// now, the age is 90000000 and exceeds the max, so the result is STALE and
						// null is returned; a timestamp in the future gives a negative age, which
						// also counts as stale.
						if (
								0l < loadMaxAgeMillis
								&&
								(
									0l > loadAge
									||
									loadAge >
										loadMaxAgeMillis
								)
							)
							{
							setStatus = PlaylistStatus
								.STALE;
							}

						else
							{
							// hasFailed() is checked again after getPlaylist(), so a failure
							// during that conversion still ends as ERROR_LOADING even though a
							// value may be returned.
							rval =
								this.loader
									.getPlaylist(
										this
										);

							this.setStatus(
								this.loader
									.hasFailed()
								? PlaylistStatus
									.ERROR_LOADING
								: PlaylistStatus
									.FRESH
								);

							// AudioService is told before onHandleIntent() stores the playlist in
							// currentPlaylist and broadcasts PLAYLIST_LOADED.
							AudioService
								.onPlaylistLoaded(
									rval
									);

							} //not stale

						} //not cancelled/failed

					else if (
							!this.loader
								.isCancelled()
						)
						{
						// The loader failed without throwing; a cancelled loader falls through
						// with setStatus still null.
						setStatus = PlaylistStatus
							.ERROR_LOADING;
						}


				} //try


			catch (
				java.io.FileNotFoundException fnfe )
				{
				// status set after the try block
				setStatus = PlaylistStatus
					.NOT_FOUND;
				}


			catch (java.io.IOException ioex)
				{
				ioex.printStackTrace();
				// status set after the try block
				setStatus = PlaylistStatus
					.ERROR_LOADING;
				}


			// Stays null when the loader ends cancelled without an exception. Status is then
			// left at LOADING, and onHandleIntent reports CANCELLED_LOADING.
			if ( null != setStatus )
				{

				this.setStatus( setStatus );

				} //null status

			} //loader created


		return rval;

		} //load()




	private void save(
		Playlist			playlist,
		String				saveFilename
	)
	{

		// A null or empty filename, or a null playlist, skips straight to the ERROR_SAVING path at
		// the end of the method.
		if (
				null != playlist
				&&
				null != saveFilename
				&&
				!"".equals(saveFilename)
			)
			{

			// SAVING is stored before the loader is replaced, which lets onDestroy() see it and
			// leave this save running.
			this.setStatus(
				PlaylistStatus.SAVING
				);

			this.loader =
				new Playlist
					.PlaylistLoader(
						playlist
						);

			if ( null == this.loader )
				{
				return;
				}

			try
				{

				this.loader
					.save(
						this,
						saveFilename
						);

				this.setStatus(
					PlaylistStatus.SAVED
					);

				// Success is broadcast with the filename used for saving, and the early return
				// below keeps the error path from running after it.
				Intent intent_local_broadcast =
						new Intent();
				intent_local_broadcast
					.setAction(
						Audio565161_PlaylistManager
							.getActionPrefix()
						+
						"broadcast."
						+
						"PLAYLIST_SAVED"
						);
				intent_local_broadcast
					.addCategory(
						Intent.CATEGORY_DEFAULT
						);
				intent_local_broadcast
					.putExtra(
						"com.lorvaza.sfxclashroyale"
						+ ".PlaylistManager"
						+ ".extra."
						+ "FILENAME",
						saveFilename
						);

				this.broadcaster.sendBroadcast(
					intent_local_broadcast
					);

				return;

				} //try

			catch ( IOException ex )
				{
				ex.printStackTrace();
				// error status set below
				}

			} //not blank


		// Reached by invalid arguments or an IOException; broadcastError() reads status, so the
		// status is set first and the broadcast then carries ERROR_SAVING.
		this.setStatus(
			PlaylistStatus.ERROR_SAVING
			);

		this.broadcastError(
			saveFilename,
			null // playlistId
			);

	} //save()





	private void broadcastError(
		String filename,
		String playlistId
		)
	{

		Intent broadcastIntent =
				new Intent();

		broadcastIntent
			.setAction(
				Audio565161_PlaylistManager
					.getActionPrefix()
			+
			"broadcast."
			+
			"ERROR"
			);
		broadcastIntent
			.addCategory(
				Intent.CATEGORY_DEFAULT
				);

		// The status extra is always present, and it is whatever the caller set just before;
		// filename and playlist id are added only when non-null.
		broadcastIntent
			.putExtra(
				"com.lorvaza.sfxclashroyale"
				+ ".PlaylistManager"
				+ ".extra."
				+ "STATUS",
				this.status.name()
				);


		if ( null != filename )
			{

			broadcastIntent
				.putExtra(
					"com.lorvaza.sfxclashroyale"
					+ ".PlaylistManager"
					+ ".extra."
					+ "FILENAME",
					filename
					);

			} // null filename


		if ( null != playlistId )
			{

			broadcastIntent
				.putExtra(
					"com.lorvaza.sfxclashroyale"
					+ ".PlaylistManager"
					+ ".extra."
					+ "PLAYLIST_ID",
					playlistId
					);

			} // null playlistId


		this.broadcaster
			.sendBroadcast(
			broadcastIntent
			);


	} //broadcastError()





	private void setStatus(
		PlaylistStatus newStatus
	)
	{

		// The field is updated first so that broadcastError() on the same thread sees the new
		// value even before the preferences are written.
		this.status = newStatus;

		// Context.MODE_PRIVATE 	= 0:
		//   "File creation mode: the default mode, where the created
		//    file can only be accessed by the calling application
		//    (or all applications sharing the same user ID)."
		android.content.SharedPreferences
			prefs = this
				.getSharedPreferences(
					Audio565161_PlaylistManager
						.getActionPrefix()
						.substring(
							0,
							Audio565161_PlaylistManager
								.getActionPrefix()
								.length() - 1
							),
					0
					);

		if ( null != prefs )
			{

			android.content.SharedPreferences.Editor
				prefsEditor = prefs.edit();

			if ( null != prefsEditor )
				{

				prefsEditor.putString(
					"STATUS",
					this.status.name()
					);

				// commit() writes synchronously, so readStatus() called by another component once
				// this returns sees the new value.
				prefsEditor.commit();

				} //non-null editor

			} //non-null prefs


	} //setStatus()







// android.content.Service METHODS

	@Override
	public void onCreate()
	{

		super.onCreate();

		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
		// process get them.
		this.broadcaster =
			android.support.v4.content.LocalBroadcastManager
				.getInstance(
					this
					);

	} //onCreate()






	/**
	 * The loader is cancelled here by setting its state directly, the same way onStartCommand()
	 * does, and a save in progress is skipped so its file can be written completely.
	 */
	@Override
	public void onDestroy()
	{

		// stop a loader or expander that is still running

		if (
				// allow saving to finish
				this.status !=
					PlaylistStatus.SAVING
				&&
				null != this.loader
				&&
				(
					this.loader
						.isPending()
					||
					this.loader
						.isRunning()
				)
			)
			{

			this.loader
				.state =
				Playlist
					.PlaylistLoader
					.LoaderState.CANCELLED;

			}

		// The expander is cancelled whatever the status, even though an EXPAND job may be about to
		// save its result.
		if (
				null != this.expander
				&&
				(
					this.expander
						.isPending()
					||
					this.expander
						.isRunning()
				)
			)
			{

			this
				.expander
				.cancel();

			}

		super.onDestroy();

	} //onDestroy()






// android.app.IntentService METHOD

	@Override
	protected void onHandleIntent(
		Intent rootIntent
	)
	{

		if ( null != rootIntent )
			{

			String
				action =
				rootIntent.getAction();


			if (
					(
					Audio565161_PlaylistManager
						.getActionPrefix()
					+
					"action.LOAD"
					)
					.equals(
						action
						)
				)
				{

				// LOADING is stored before the filename is checked, so a blank filename moves
				// straight from LOADING to ERROR_LOADING.
				this.setStatus(
					PlaylistStatus.LOADING
					);


				String
					loadFilename =
						rootIntent
						.getStringExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra.FILENAME"
							);
				long
					loadMaxAgeMillis =
						rootIntent
						.getLongExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra."
							+ "MAX_AGE_MILLISECS",
							86400000L // one day
							);


				if (
						null != loadFilename
						&&
						!"".equals(loadFilename)
					)
					{

					Playlist
						loadedPlaylist =
							this.load(
								loadFilename,
								loadMaxAgeMillis
								);

					// Any of three cancel signals turns the result into CANCELLED_LOADING: the
					// service flag, the loader's own state, or an expander left cancelled by an
					// earlier job.
					if (
							!this.cancelled
							&&
							(
								null ==
								this.loader
								||
								!this.loader
									.isCancelled()
							)
							&&
							(
								null ==
								this.expander
								||
								!this
									.expander
									.isCancelled()
							)
						)
						{

						if (
								null != loadedPlaylist
							)
							{

							// Success: the loaded playlist becomes currentPlaylist, and listeners
							// get its filename and id, which a later EXPAND or SAVE job can use.
							Intent
								intent_local_broadcast =
									new Intent();
							intent_local_broadcast
								.setAction(
									Audio565161_PlaylistManager
									.getActionPrefix()
									+
									"broadcast."
									+
									"PLAYLIST_LOADED"
									);
							intent_local_broadcast
								.addCategory(
									Intent.CATEGORY_DEFAULT
									);

							// do not set status
							// here, setStatus()
							// already called
							// within load() method

							this.currentPlaylist =
								loadedPlaylist;

							intent_local_broadcast
								.putExtra(
									"com.lorvaza.sfxclashroyale"
									+ ".PlaylistManager"
									+ ".extra."
									+ "FILENAME",
									loadFilename
									);

							intent_local_broadcast
								.putExtra(
									"com.lorvaza.sfxclashroyale"
									+ ".PlaylistManager"
									+ ".extra."
									+ "PLAYLIST_ID",
									loadedPlaylist
										.id
									);

							this
								.broadcaster
								.sendBroadcast
									(
										intent_local_broadcast
									);

							} //not null


						else
							{

							// status was already set
							// in load()

							Intent
								intent_local_broadcast =
									new Intent();
							intent_local_broadcast
								.setAction(
									Audio565161_PlaylistManager
										.getActionPrefix()
									+
									"broadcast."
									+
									"PLAYLIST_NOT_LOADED"
									);
							intent_local_broadcast
								.addCategory(
									Intent.CATEGORY_DEFAULT
									);

							// The status extra tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING as set in load(); a cancelled load goes
							// through the else branch instead.
							intent_local_broadcast
								.putExtra(
									"com.lorvaza.sfxclashroyale"
									+ ".PlaylistManager"
									+ ".extra."
									+ "STATUS",
									this.status.name()
									);
							intent_local_broadcast
								.putExtra(
									"com.lorvaza.sfxclashroyale"
									+ ".PlaylistManager"
									+ ".extra."
									+ "FILENAME",
									loadFilename
									);

							this
								.broadcaster
								.sendBroadcast
									(
										intent_local_broadcast
									);

							}


						} //not cancelled


					else {

						// The existing status is overwritten, including a FRESH result from load()
						// when cancellation arrived after loading finished, so no playlist is
						// published.
						this.setStatus(
							PlaylistStatus.CANCELLED_LOADING
							);

						this.broadcastError(
							loadFilename,
							null // playlistId
							);

						}

					} // not blank


				else
					{

					// A missing or empty filename is treated as a load error without creating a
					// loader.
					this.setStatus(
						PlaylistStatus
						.ERROR_LOADING
						);

					this.broadcastError(
						loadFilename,
						null // playlistId
						);

					} // blank filename


				} //load


			if (
					(
					Audio565161_PlaylistManager
						.getActionPrefix()
					+
					"action.EXPAND"
					)
					.equals(
						action
						)
				)
				{

				// EXPAND works on the static currentPlaylist, so it expects an earlier LOAD (or
				// setCurrentPlaylist()) to have supplied one.
				this.setStatus(
					PlaylistStatus.EXPANDING
					);


				Playlist
					source_playlist =
						Audio565161_PlaylistManager
							.getCurrentPlaylist();

				if ( null != source_playlist )
					{

				Playlist
					expandedPlaylist = null;

				String
					playlistId =
						source_playlist
							.id;



				// bundle extras
				int
					businessCode_arrayRes = 0,
					title_arrayRes        = 0,
					description_arrayRes  = 0,
					audioType_arrayRes    = 0;

				// The four extras are resource ids of string arrays whose items addTracks()
				// receives side by side; each defaults to 0 when absent, so callers are expected
				// to supply all four.
				businessCode_arrayRes =
					rootIntent
						.getIntExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra"
							+ ".FILES_RES_ID",
							0 // defaultValue
							);
				title_arrayRes =
					rootIntent
						.getIntExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra"
							+ ".TITLES_RES_ID",
							0 // defaultValue
							);
				description_arrayRes =
					rootIntent
						.getIntExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra"
							+ ".DESCRIPTIONS_RES_ID",
							0 // defaultValue
							);
				audioType_arrayRes =
					rootIntent
						.getIntExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra"
							+ ".TRACK_TYPES_RES_ID",
							0 // defaultValue
							);

				String
					savePlaylistFilename =
						rootIntent
							.getStringExtra(
								"com.lorvaza.sfxclashroyale"
								+ ".PlaylistManager"
								+ ".extra"
								+ ".FILENAME"
								);

				// The empty-string test alone lets a null filename through, and save() then
				// rejects it and reports ERROR_SAVING; the flag must also be true for a save to
				// follow.
				boolean
					savePlaylistAfterExpanding =
						!""
							.equals(
								savePlaylistFilename
							)
						&&
						rootIntent
							.getBooleanExtra(
								"com.lorvaza.sfxclashroyale"
								+ ".PlaylistManager"
								+ ".extra"
								+ ".SAVE_AFTER_EXPANDING",
								false // defaultValue
								);

				// A CANCEL that already arrived stops this job before any resources are read, and
				// returns without reaching the outcome checks below.
				if ( this.cancelled )
					{

					this.setStatus(
						PlaylistStatus
							.CANCELLED_EXPANDING
						);

					this.broadcastError(
						null, // savePlaylistFilename
						playlistId
						);

					return;

					} // this service was cancelled


				else
					{

					Resources
						resources =
							this.getResources();

					if ( null != resources )
						{

						this.expander =
							new Playlist
								.PlaylistExpander(
									source_playlist
										.id,
									source_playlist
										.title
									);

						if ( null != this.expander )
							{
							String [] businessCodesArray;
							String [] titlesArray;
							String [] descriptionsArray;
							String [] audioTypesArray;


							businessCodesArray =
								resources
								.getStringArray(
									businessCode_arrayRes
									);

							titlesArray =
								resources
								.getStringArray(
									title_arrayRes
									);

							descriptionsArray =
								resources
								.getStringArray(
									description_arrayRes
									);

							audioTypesArray =
								resources
								.getStringArray(
									audioType_arrayRes
									);

							// These fields are copied before addTracks() runs.
							this.expander
								.description =
								source_playlist
								.description;
							this.expander
								.artwork =
								source_playlist
								.artwork;
							this.expander
								.category =
								source_playlist
								.category;
							this.expander
								.author =
								source_playlist
								.author;

							// build() returns the expanded playlist, which is then checked below
							// for cancellation before being published.
							expandedPlaylist
								=
								this
								.expander
									.addTracks
									(
									businessCodesArray,
									titlesArray,
									descriptionsArray,
									audioTypesArray
									)
								.build();

							}

						}

					}

				// Cancellation during addTracks() or build() wins over any result, so a cancelled
				// expansion is never published, even when build() returned a playlist.
				if (
						null != this.expander
						&&
						this.expander
							.isCancelled()
					)
					{

					this.setStatus(
						PlaylistStatus
							.CANCELLED_EXPANDING
						);

					this.broadcastError(
						null, // savePlaylistFilename
						playlistId
						);

					} // expansion was cancelled


				else
				if (
						null != expandedPlaylist
					)
					{

					// EXPANDED is set and AudioService is told before the broadcast, and both
					// happen before the optional save, which then moves the status on to SAVING
					// and SAVED or ERROR_SAVING.
					this.setStatus(
						PlaylistStatus
							.EXPANDED
						);

					AudioService
						.onPlaylistExpanded(
							expandedPlaylist
						);

					if ( null != expandedPlaylist )
						{

						Intent
							intent_local_broadcast =
								new Intent();
						intent_local_broadcast
							.setAction(
								Audio565161_PlaylistManager
									.getActionPrefix()
								+
								"broadcast."
								+
								"PLAYLIST_EXPANDED"
								);
						intent_local_broadcast
							.addCategory(
								Intent.CATEGORY_DEFAULT
								);

						// do not set status
						// here, setStatus()
						// already called
						// above

						this.currentPlaylist =
							expandedPlaylist;

						intent_local_broadcast
							.putExtra(
								"com.lorvaza.sfxclashroyale"
								+ ".PlaylistManager"
								+ ".extra."
								+ "PLAYLIST_ID",
								expandedPlaylist
									.id
								);

						this
							.broadcaster
							.sendBroadcast
							(
							intent_local_broadcast
							);



						// Saving happens on this same worker thread after the expansion broadcast,
						// so listeners see PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (
								savePlaylistAfterExpanding
							)
							{

							this.save(
								expandedPlaylist,
								savePlaylistFilename
								);

							} //save requested

						} //not null


					}


				else
					{

					// A null result without cancellation covers a missing Resources object as well
					// as an expander that built nothing.
					this.setStatus(
						PlaylistStatus
							.ERROR_EXPANDING
						);

					this.broadcastError(
						null, // savePlaylistFilename
						playlistId
						);

					}

					} // has source playlist


				else
					{

					// No playlist has been loaded or set yet, so there is no id to put in the
					// error broadcast.
					this.setStatus(
						PlaylistStatus
							.ERROR_EXPANDING
						);

					this.broadcastError(
						null, // savePlaylistFilename
						null  // playlistId
						);

					} // no source playlist

				} // expand


			if (
					(
					Audio565161_PlaylistManager
						.getActionPrefix()
					+
					"action.SAVE"
					)
					.equals(
						action
						)
				)
				{

				// save() sets SAVING again on valid input; a null currentPlaylist or filename
				// leads to ERROR_SAVING and an ERROR broadcast instead.
				this.setStatus(
					PlaylistStatus
					.SAVING
					);

				Playlist
					source_playlist =
					Audio565161_PlaylistManager
						.getCurrentPlaylist();

				String
					savePlaylistFilename =
					rootIntent
						.getStringExtra(
							"com.lorvaza.sfxclashroyale"
							+ ".PlaylistManager"
							+ ".extra"
							+ ".FILENAME"
							);

				this.save(
					source_playlist,
					savePlaylistFilename
				);
				} // save


			else // cancel is handled in onStartCommand()
			if (
				(
				Audio565161_PlaylistManager
					.getActionPrefix()
					+
					"action.CANCEL"
				)
						.equals(
							action
						)
				)
				{

				} // cancel


			} // has intent

	}





	@Override
	public int onStartCommand(
		android.content.Intent
							intent,
		int					flags,
		int					startId
		)
	{

		// This runs on the main thread when the intent arrives, before IntentService queues it, so
		// a CANCEL takes effect while a queued job is still running on the worker thread.
		if (
				null != intent
				&&
				(
				Audio565161_PlaylistManager
					.getActionPrefix()
				+
				"action.CANCEL"
				)
					.equals(
						intent
							.getAction()
						)
			)
			{

			this.cancelled = true;

			if ( null != this.loader )
				{
				this.loader
					.state =
					Playlist
						.PlaylistLoader
						.LoaderState.CANCELLED;
				}

			if ( null != this.expander )
				{

				this
					.expander
					.cancel();

				}

			// stopSelf() without a start id ends the service, and onDestroy() then cancels the
			// loader and expander a second time.
			this
				.stopSelf();

			} //cancel


		// CANCEL intents are still passed on and queued, and the handler for them in
		// onHandleIntent() does nothing.
		return super.onStartCommand(
			intent,
			flags,
			startId
			);

	}






} // class Audio565161_PlaylistManager
