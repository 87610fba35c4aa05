/*
 * Shows a list of sound tracks and lets the user play them through a bound audio service, set one
 * as ringtone, notification or alarm sound, share it, and view its track details. The playlist is
 * either built here at once from resource arrays or, when expandable, loaded, expanded and saved
 * by Audio138958_PlaylistManager. That manager answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Service, playlist and adapter are reconciled whenever the
 * binding connects or a new list arrives. Track info is fetched by background tasks behind a
 * waiting dialog, and setting a sound passes a write-settings check and a storage permission
 * request, with the chosen action and row parked in pendingRequestCode and pendingPosition until
 * the answers come back.
 */
package com.lorvaza.sfxclashroyale;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the player buttons and as the adapter's row click and context menu
 * listener; updateList passes the activity itself into the PlaylistAdapter constructor.
 */
public class Audio138958 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener 
{
	/**
	 * The playlist manager receives this file name for load, save and expand. It is also used to
	 * build the reload intent attached to cached downloads, so all of these work on one stored
	 * list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio138958_playlist.json";

	/**
	 * Dialog ids for showDialog. D_WAITING_FOR_TRACK_INFO shows while a lookup runs, and its
	 * onPrepareDialog is what starts that lookup; D_TRACK_INFO shows the result.
	 */
	private static final int D_TRACK_INFO = 2;
	private static final int D_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve both as storage permission request codes and as keys that
	 * setSoundWithPermission and onRequestPermissionsResult map to ringtone, notification and
	 * alarm types. 50 is the activity result code for the system write-settings screen.
	 */
	private static final int REQUEST_CODE_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private static final int REQUEST_CODE_ALARM_PERMISSIONS = 3;
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

	// Context menu group ids
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	/**
	 * Every entry's item id carries the playlist position, so onContextItemSelected reads the
	 * action from the group id and the track from the item id.
	 */
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

	private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * List shown on screen. It is replaced when the manager broadcasts a loaded or expanded list,
	 * and it is swapped for the service's own instance when the service already holds the same
	 * list.
	 */
	private Playlist playlist;
	private PlaylistLoader serviceSession;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
	 * onUserLeaveHint stop playback only while it is false.
	 */
	private boolean isRetained;
	/**
	 * True while the info dialog is up; saved and restored so a recreated activity knows a lookup
	 * or dialog was active and passes max age 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;

	private AudioService audioService;
	private boolean serviceBound = false;

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * Marks a playlist that the manager must load or expand instead of one built in onCreate;
	 * restored from state when the manager is busy.
	 */
	private boolean isExpandable;
	/**
	 * Records a progress request made before refreshItem existed, so onCreateOptionsMenu can start
	 * it once the item is there.
	 */
	private boolean showRefreshProgress;
	private boolean needsRefreshAction;
	/**
	 * Non-null only after onCreateOptionsMenu keeps the refresh item; startRefreshProgress and
	 * stopRefreshProgress act on it.
	 */
	private MenuItem refreshItem;

	private PlayerType playerType = PlayerType.STREAM;

	private int toolbarColor;

	/**
	 * Cancelled and cleared in onStop; its onPostExecute redraws nothing after a cancel.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Views looked up lazily on first use; onStop clears trackTitleView and seekBar so they are
	 * found again after the next start.
	 */
	private View infoView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private boolean autoPlayFirst;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; consumed once, by updateList
	 * or by the service connection.
	 */
	private int autoPlayTrack = -1;
	private String statusText;
	/**
	 * Rotation seen in onCreate; onPause compares the current one against it before stopping
	 * playback.
	 */
	private int displayRotation = -1;

	/**
	 * Sound action and row parked while the write-settings or storage permission prompts are
	 * answered; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Index into AppNames used in share text; -1 until onCreate picks the default.
	 */
	int appNameId = -1;
	/**
	 * Track whose info is being fetched and the task fetching it; showTrackInfo, cancelling the
	 * waiting dialog and onDestroy all clear them.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose info lookup failed with code -3 or -1; isNewError compares
	 * against it, and it is saved under the key LastBad7Html.
	 */
	volatile String lastErrorHtml;

	/**
	 * Switches for the context menu entries; each handler in onContextItemSelected checks its
	 * switch again, so a disabled action does nothing even if selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;

	/**
	 * Returns the lowercased word joined to _event, giving soundboard_event.
	 */
	private static String getEventCategory()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Restores dialog, status and refresh state before choosing how to get the playlist, because
	 * that choice reads showingTrackInfo and whether the manager is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio138958_activity_title);

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored open dialog or a restored pending item both count as a lookup in flight,
			// which changes the max age given to loadPlaylist below.
			gettingTrackInfo = showingTrackInfo;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			isExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Absent extra gives -1, meaning no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppNames.getDefaultIndex(this);
		}

		// With the manager idle, an expandable list is requested from it and arrives later in
		// PlaylistManagerReceiver; a fixed list is built here from the four resource arrays and
		// shown at once.
		if (!Audio138958_PlaylistManager.isLoadingOrExpanding(this))
		{
			isExpandable = Playlist.isExpandable(this, R.array.Audio138958_track_types, R.array.Audio138958_track_files);

			if (isExpandable)
			{
				needsRefreshAction = true;
				// Max age in milliseconds: 86400000 is 24 hours for a normal start, and 0 while
				// track info is showing or being fetched.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio138958/playlist_589630_617121_138958";
				Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio138958_track_files,
												R.array.Audio138958_track_titles,
												R.array.Audio138958_track_descriptions,
												R.array.Audio138958_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				// audioService is still null here since binding starts in onStart, so updateList
				// skips auto-play and onServiceConnected performs it instead.
				updateList();
			}
		}
		else // Audio138958_PlaylistManager is loading or expanding.
		{
			// Don't set needsRefreshAction if we have a savedInstanceState;
			// it should already be set.
			if (savedInstanceState == null)
			{
				isExpandable = Playlist.isExpandable(this, R.array.Audio138958_track_types, R.array.Audio138958_track_files);
				needsRefreshAction = isExpandable;
			}

			// If we are still expanding the playlist, make sure the progress
			// bar shows up properly when onCreateOptionsMenu() is called after
			// this method returns.
			if (Audio138958_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Stored for the comparison in onPause.
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is written only while the info
	 * dialog is open, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (infoView != null)
			{
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					infoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", isExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Player type is read again on every start. Binding is requested at most once until onStop
	 * resets bindRequested, and each receiver is registered only when its field is null, which
	 * onStop ensures by clearing them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, Audio138958.this, SoundboardService.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			// BIND_AUTO_CREATE creates the service if needed; audioService is assigned later in
			// audioConnection.onServiceConnected, not here.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receiver for messages from audio service
		if (audioReceiver == null)
		{
			// Five service broadcasts go to AudioServiceReceiver, which drops all of them unless
			// the service is playing this screen's playlist.
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver,
						intentFilter);
			}
		}

		// Create receiver for messages from ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		// Create receiver for messages from playlist manager service
		if (playlistReceiver == null)
		{
			// Manager results; loaded and expanded lists replace the shown playlist, and errors
			// can stop the refresh progress.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, then undoes
	 * what onStart set up so no binding or receiver outlives the visible screen.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (isExpandable)
		{
			if (!Audio138958_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// cancel(true) may interrupt doInBackground, whose loops check isCancelled for each
			// item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Resetting bindRequested lets the next onStart bind again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so setStatusText and the position handler look the views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * On return from the background an expandable list is refreshed by the manager's stored
	 * status: EXPANDED triggers a new expansion, SAVED a load accepting a copy up to 24 hours old,
	 * and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (isExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio138958_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Playback is stopped only if the display rotation still equals the one seen in onCreate, so a
	 * pause during which the rotation changed leaves the sound playing.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if (audioService != null && audioService.isPlaying())
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				if (displayRotation == rotation)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// Remembers the scroll position that updateList restores.
		saveListIndex();

		// onRetainCustomNonConfigurationInstance sets it again if the activity is kept across a
		// configuration change, which the framework calls before onDestroy reads it.
		isRetained = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item becomes an always-shown action with an icon only when shareInActionBar is
		// set; otherwise it is removed from the menu.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh stays only for expandable lists. If progress was requested while refreshItem was
		// still null, showRefreshProgress was set, and now that the item exists
		// startRefreshProgress can expand it.
		if (needsRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the repeat submenu entry that matches the stored repeat mode each time the menu
	 * opens; a mode outside the three cases leaves the Off entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// Repeat mode submenu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An item id of -1 or an unknown group goes to the base class. Every handled group returns
	 * true, even when a guard inside it skips the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean isPlaylistCurrent;
		int position = menuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			// The three sound types share one flow: with write-settings access the storage
			// permission step runs at once, otherwise the user is sent to the system screen and
			// onActivityResult resumes with the parked code and row.
			case CONTEXT_MENU_SET_AS_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_RINGTONE_PERMISSIONS, position);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_RINGTONE_PERMISSIONS, position);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS, position);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS, position);
					}
				}
				break;

			case CONTEXT_MENU_SET_AS_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_CODE_ALARM_PERMISSIONS, position);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_ALARM_PERMISSIONS, position);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					// errorString stays -1 when an intent was built, so the outcome is the share
					// chooser, an error toast for a missing list or item, or nothing.
					Intent intent = null;
					AudioItem item = null;
					String title = null;
					String text = "";
					int errorString = -1;
					if (playlist != null)
					{
						item = playlist.getItem(position);
						if (item != null)
						{
							title = describeTrack(item);
							text = title;
							if (text.length() == 0)
							{
								title = AppNames.getName(this, appNameId);
								text = getString(R.string.listening_to, title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							errorString = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorString = R.string.error_no_playlist;
					}

					if (intent != null)
					{
						startActivity(intent);
					}
					else if (errorString != -1)
					{
						Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Stores the item and shows the waiting dialog; onPrepareDialog then starts the lookup
			// for pendingItem.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(D_WAITING_FOR_TRACK_INFO);
					}
				}
				break;

			// Both groups run the same playTrack call and log a Play event.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_CACHED:
				playTrack(position);

				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio138958");
				break;

			// Pause and stop act only on the track the service is playing from this same list; for
			// any other row nothing happens.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null)
				{
					isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaylistCurrent && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								Audio138958.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null)
				{
					isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaylistCurrent && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null,
								Audio138958.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the service's current track it seeks to 0 and resets the cached progress; for
			// another row only the cached progress is reset, which needs the cache service. The
			// list is redrawn only if something was reset.
			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null)
				{
					boolean reset = false;

					isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

					if (isPlaylistCurrent && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}

						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Downloads the track and plays it afterwards. A PLAY intent for AudioService,
			// carrying position, playlist id, manager action prefix, title and a pending playlist
			// load intent, is wrapped in a PendingIntent and handed to the download; each
			// PendingIntent gets its own code from RequestCodes.next().
			case CONTEXT_MENU_CACHE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						if (item.isCacheable() && !item.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();
							Playlist thisPlaylist = playlist;
							String trackTitle = item.title;

							Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

							if (thisPlaylist != null)
							{
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio138958_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
							}

							Intent playlistIntent = Audio138958_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this,
									requestCode,
									intent,
									0);

							if (autoPlayIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise the same request goes to AudioCacheService as a
								// DOWNLOAD intent with the autoplay flag and PendingIntent as
								// extras.
								if (cacheService != null)
								{
									cacheService.download(item.uri, false, true, autoPlayIntent);
								}
								else
								{
									intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
											item.uri);
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlayIntent);

									startService(intent);
								}

								getEventCategory();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", "Audio138958");
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Queues a plain download with no playback afterwards; live streams and items that are
			// not cacheable are skipped.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						if (item.isCacheable() && !item.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Deletion works bound or unbound, the unbound case sending a DELETE intent to
			// AudioCacheService.
			case CONTEXT_MENU_DELETE_CACHED_FILE:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Items not handled here, including both shuffle entries and the repeat entries while no
	 * playlist exists, fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// The scroll position is saved first so updateList can restore it when the expanded
			// list arrives.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio138958");
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			// Menu choices pass a null message, so setRepeatMode shows no toast; the repeat
			// indicator in onClick passes one.
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = null;
					setRepeatMode(repeatMode, message);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = null;
					setRepeatMode(repeatMode, message);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					String message = null;
					setRepeatMode(repeatMode, message);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio138958.this, audioService.getClass());
					startService(intent);
				}
				break;

			// While the service is active the text is the listening_to string with the now playing
			// title, unless that title is the no_track text, plus the item's URI when shareable.
			// Otherwise the playlist's current item is described, and if nothing was found the app
			// name is used.
			case R.id.share:
			{
				Intent intent = null;
				String title;
				String body = "";

				AudioItem audioItem = null;

				if (audioService != null && audioService.isActive())
				{
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							body = getString(R.string.listening_to, title);
						}
					}

					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (body.length() > 0)
						{
							body += " ";
						}
						body += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					body = describeTrack(playlist.getCurrentItem());
				}

				if (body.length() == 0)
				{
					title = AppNames.getName(this, appNameId);
					body = getString(R.string.listening_to, title);
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(intent);
				break;
			}

			default:
				handled = false;
		}
		if (handled)
		{
			return true;
		}
		else
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Stops playback unless the activity is retained for a configuration change, and cancels any
	 * running info lookup before clearing the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (audioService != null && !isRetained)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * When the user leaves the screen, for example with the home key, playback stops under the
	 * same rule as in onDestroy.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null && !isRetained)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * True for a non-null string that differs from lastErrorHtml. Example: after a stream URL
	 * fails with code -1 it is stored, so a second request for that URL returns false and
	 * onPrepareDialog shows empty info instead of querying.
	 */
	private boolean isNewError(String errorHtml)
	{
		if (errorHtml == null)
		{
			return false;
		}

		if (!errorHtml.equals(lastErrorHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * Parks the request, then asks whether to open the system write-settings screen for this
	 * package. Cancel, any other button and dismissing all clear the parked values, so a later
	 * result finds nothing to resume.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		int resourceId = R.string.write_settings_permission_request;

		showConfirmDialog(getString(resourceId),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent =
										new Intent(
												"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(
										Uri.parse("package:" + "com.lorvaza.sfxclashroyale"));
								// The outcome returns to onActivityResult under code 50.
								startActivityForResult(
										intent,
										REQUEST_CODE_CAN_WRITE_SETTINGS);
								break;
							}

							default:
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Access is read again from the system rather than from resultCode. With access and a parked
	 * request, the storage permission step resumes; without access the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_CAN_WRITE_SETTINGS:
				boolean canWrite = canWriteSettings();
				if (canWrite)
				{
					if (pendingRequestCode != -1)
					{
						if (pendingPosition != -1)
						{
							setSoundWithPermission(pendingRequestCode, pendingPosition);
						}
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Invoked by the framework only when the activity is kept across a configuration change, so
	 * onDestroy then leaves playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		isRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each dialog is created once per id and reused, while onPrepareDialog fills it on every show.
	 * Both ways of closing the info dialog clear showingTrackInfo, so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case D_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				infoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int i)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case D_WAITING_FOR_TRACK_INFO:
			{
				// Cancelling the wait stops the task and forgets the item; removeDialog discards
				// the instance so the next request creates a fresh one.
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(D_WAITING_FOR_TRACK_INFO);
						}
					}
				});

				return waitDialog;
			}

			default:
				return super.onCreateDialog(id);

		}
	}

	/**
	 * Fills the info dialog from the info fields and, for the waiting dialog, starts the lookup
	 * that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case D_TRACK_INFO:
				// Each optional section's heading, divider and text are shown together when its
				// field is non-empty and hidden together otherwise; the title always shows, using
				// track_has_no_title when empty.
				if (showingTrackInfo && infoView != null)
				{
					// Title
					TextView textView = (TextView) infoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(infoTitle != null
								&& infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					textView = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					textView = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Year
					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					textView = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast Stream Info
					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					heading = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					textView = (TextView) infoView.findViewById(R.id.description_text);
					// The method returns early unless the description is shown, so the saved
					// scroll offset is applied only when a description is present.
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);
						}
						else
						{
							return;
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
						return;
					}

					ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after the dialog's content has been laid out.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, infoScrollY);
							}
						});
					}
				}
				break;

			case D_WAITING_FOR_TRACK_INFO:
				// Live streams use StreamInfoTask2 unless their URL already failed, assets are
				// read through a file descriptor by AssetInfoTask, and other URIs go to
				// StreamInfoTask.
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;

					if (item.type.isLiveStream())
					{
						if (isNewError(item.uri))
						{
							pendingItem = item;

							StreamInfoTask2.DownloadListener pendingListener =
									new StreamInfoTask2.DownloadListener()
									{
										@Override
										public void onTrackInfo(TrackInfo2 info)
										{
											// A null result and the shared empty value both lead
											// to the dialog with empty info.
											if (info != null && info != TrackInfo2.empty())
											{
												showTrackInfo(item, info);
											}
											else
											{
												showTrackInfo(item, TrackInfo2.empty());
											}
										}

										@Override
										public void onError(String url, int errorCode)
										{
											// Only -3 and -1 keep the url, so that stream is not queried again.
											if (errorCode == -3 || errorCode == -1)
											{
												lastErrorHtml = url;
											}
										}
									};
							StreamInfoTask2 task = new StreamInfoTask2(pendingListener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
							break;
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener pendingListener =
								new Audio138958TrackInfoListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(pendingListener);
							pendingTask = task;

							try
							{
								String filePath;
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder sounds and uri a.mp3 give sounds/a.mp3; without
								// a folder the uri itself is the asset path.
								if (folder == null || "".equals(folder))
								{
									filePath = filename;
								}
								else
								{
									filePath = folder + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							}
							catch (IOException e)
							{
								// On a missing asset the pending state is cleared and, through the
								// handler, the wait dialog is removed and empty info shown.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(D_WAITING_FOR_TRACK_INFO);
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
								break;
							}
							break;
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(pendingListener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
							break;
						}
					}

				}
				else if (handler != null)
				{
					// With no item to look up, the wait dialog is removed in a posted runnable
					// rather than during this prepare call.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(D_WAITING_FOR_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view when the layout
	 * has one.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio138958_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 means no swatch color, so the previous toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int statusBarColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Without storage permission it asks, after a rationale dialog when the system suggests one,
	 * and onRequestPermissionsResult finishes with the parked row. With permission it sets the
	 * sound now and clears the parked values.
	 */
	private void setSoundWithPermission(int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				int resourceId = R.string.file_save_permission_request;

				showConfirmDialog(getString(resourceId),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the parked code set at the start of this method, so
										// the result maps to the right sound type.
										ActivityCompat.requestPermissions(Audio138958.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});

			}
			else
			{
				ActivityCompat.requestPermissions(Audio138958.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case REQUEST_CODE_RINGTONE_PERMISSIONS:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM_PERMISSIONS:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Empty or denied results do nothing. The parked values are cleared afterwards for every code,
	 * so a second result cannot reuse them.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE_PERMISSIONS:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_NOTIFICATION_SOUND_PERMISSIONS:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_ALARM_PERMISSIONS:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Applies the mode to the service and the playlist, stores it for getRepeatMode, and shows any
	 * message in one reused toast so repeated taps update it instead of creating new ones.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save repeat mode in preferences.
		SharedPreferences prefs =
				getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously and returns once the value is stored.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * OK and Cancel share clickListener, which tells them apart by its which argument; back press
	 * or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create();
		dialog.show();
	}

	/**
	 * Marks the position current, then, if the adapter has an item there and the service is bound,
	 * hands the list to the service and sends the play action with that index. Nothing plays
	 * before the service connects.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
				startService(intent);

				// Cleared so setStatusText looks the view up again.
				trackTitleView = null;

				// Binds with the same play intent if the binding was lost.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for the ringtone type alone a device with telephony. Each failure shows its own
	 * toast; otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (!hasTelephony())
						{
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
								Toast.makeText(this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		int typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeName);
	}

	/**
	 * Previous and next go through the service when it plays this list; otherwise they only move
	 * the list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent = null;
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;

						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Starts from the list's current index, or 0 without a list.
						intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
								(playlist != null)
										? playlist.getCurrentIndex()
										: 0);
						intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
						startService(intent);

						getEventCategory();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio138958");
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						break;
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						break;
					}
					break;

				case R.id.prev:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							(adapter).notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							(adapter).notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
					}
					break;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
				// new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeat = getRepeatMode();
					switch (repeat)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Starts from SEQUENTIAL; the result feeds the playlist builders and is reapplied to lists
	 * arriving from the manager.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Reads the stored name with OFF as default; valueOf throws IllegalArgumentException if the
	 * stored text is not a RepeatMode name. The list and the service are consulted only when prefs
	 * is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Get saved repeat mode from preferences.
		SharedPreferences prefs =
				getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Creates the adapter on the first call and afterwards just gives it the new list, then
	 * scrolls to the row saved by saveListIndex.
	 */
	private void updateList()
	{
		if (recyclerView == null)
		{
			return;
		}

		int listIndex = 0;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio138958));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// A requested track plays only if the service is stopped, or paused on a different
			// list, so this list's paused track is not cut off; the request is cleared either way
			// so it runs once.
			if (autoPlayTrack >= 0)
			{
				boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				boolean isPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
				{
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * True when the service is bound and holds the same list as this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null)
		{
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Negative positions are ignored; any other plays the track and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventCategory();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio138958");
	}

	/**
	 * Builds the long-press menu with the row position as each entry's item id. The ringtone entry
	 * also needs telephony, and an invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_SET_AS_RINGTONE,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Both results are received but leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * The service's list is compared with the shown list before the new one replaces it, which
	 * decides whether the service is given the new list as well.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlaylistCurrent = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service holding no list counts as current, so it receives the new one.
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
					{
						isPlaylistCurrent = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio138958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The stored modes override those the loaded list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromReceiver(playlist);

					updateList();

					// A loaded list is saved again here; an expanded one is not, since
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();

					if (isPlaylistCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable stored list, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaylistCurrent = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
					{
						isPlaylistCurrent = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio138958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromReceiver(playlist);

					updateList();

					if (isPlaylistCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName =
						intent.getStringExtra(
								"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus; only ERROR_EXPANDING changes the screen, by stopping the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the player area from service broadcasts, but only while the service plays this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					(adapter).notifyDataSetChanged();
				}
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					// Sets the seek bar and the formatted time label from the position extra, 0
					// when absent.
					int currentPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);

					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.format(currentPosition));
					}
				}
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Links the bound service with the shown list once the connection is up.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) rawBinder;
			// The service comes from the binder's serviceRef via get(); the null check below
			// covers a missing reference, while serviceBound is set regardless.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			if (playlist == null || audioService == null)
			{
				return;
			}

			Playlist audioPlaylist = audioService.getPlaylist();
			// A service with no list or an empty one takes this list with auto-play off; otherwise
			// the screen switches to the service's instance only when both hold the same list.
			if (audioPlaylist == null || audioPlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
			}
			else
			{
				// The list in the AudioService may be different from the one we just loaded.
				if (playlist.isSamePlaylist(audioPlaylist))
				{
					// Use the list in the audio service.
					playlist = audioPlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					// Update the adapter and the variable it references.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioPlaylist);
					}
				}
			}

			// Auto-play runs here because the updateList call in onCreate happened before any
			// service was bound.
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
				playTrack(0);
				autoPlayFirst = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Set when bindService is requested and cleared in onStop, so onStart does not bind twice
	 * while a connection is pending.
	 */
	private boolean bindRequested = false;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder) rawBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file, then calls mergeAndDelete with this screen's own
			// cache file name.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio138958_cache.dat");

		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			serviceSession = null;
		}
	};

	/**
	 * Info dialog contents, filled by showTrackInfo and saved in onSaveInstanceState so the dialog
	 * can be rebuilt after recreation; infoScrollY is its scroll offset.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;

	private boolean blinkVisible = false;
	/**
	 * Each run flips the time label between visible and invisible, so it blinks while the timer
	 * runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
						(blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service about once per second: a position of -1 sets the bar to -1 and the label
	 * to 0:00. It reposts itself on the seek bar only while playing, and stops when the service or
	 * the seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.format(currentPosition));
					}
				}
				else
				{
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE reports
	 * none, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Below API 23 writing system settings needs no user grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// True if the cache service knows a local path for the file and that file exists.
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the manager to load the stored list, with maxAge in milliseconds; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.LOAD",
				null,
				Audio138958.this,
				Audio138958_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Without a refresh item yet, the request is deferred through showRefreshProgress for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showRefreshProgress = false;
		}
		else
		{
			showRefreshProgress = true;
		}
	}

	/**
	 * Clears the deferred request in every case, even without a menu item.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}

	// Hands the received playlist to the audio service, keeping the
	// service's current track selected when the lists match.
	private void setPlaylistFromReceiver(Playlist receivedPlaylist)
	{
		// Does nothing without a bound service or a received list; the index and playback position
		// are copied only when the service already holds a list.
		if (audioService != null && receivedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// From the receiver, playlist is the same object as receivedPlaylist. If the
				// service list matches it only the position is copied; otherwise a service list
				// with a different identity is left alone and the method returns without handing
				// over the new list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(receivedPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the item the service is
					// playing; otherwise that item is looked up in the new list by item and then
					// by URI, giving -1 if absent.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = receivedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = receivedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (receivedPlaylist.isValidIndex(index))
					{
						receivedPlaylist.setCurrentIndex(index);
					}
				}
				receivedPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(receivedPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * The list is published through the manager's static current slot before the SAVE intent,
	 * which carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.SAVE",
				null,
				Audio138958.this,
				Audio138958_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio138958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * preferences under listIndex.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					editor.commit();
				}
			}
		}
	}

	/**
	 * Adds album, artist and year in brackets after the title, comma-separated in that order and
	 * only those present, then the URI when shareable. Example: title Intro, album Live, artist
	 * Band gives Intro (Live, Band). Without a title the URI alone is used, and the result is
	 * always wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String s = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					s = title + " (";
					if (hasAlbum)
					{
						s += album;
						if (hasArtist)
						{
							s += ", " + artist;
						}
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasArtist)
					{
						s += artist;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}
					s += ")";
				}
				else
				{
					s = title;
				}

				if (item.isShareable())
				{
					if (s.length() > 0)
					{
						s += " ";
					}
					s += item.uri;
				}
			}
			else // No title
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					s = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Asks the manager to rebuild the list from the four resource arrays and save it afterwards; a
	 * builder-made list with this screen's id, modes and class name is published first. The answer
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio138958_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio138958/playlist_589630_617121_138958";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio138958_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138958_track_files);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138958_track_titles);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138958_track_descriptions);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138958_track_types);

		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Ends a lookup: clears the pending state at once, then on the handler removes the wait
	 * dialog, fills the info fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(D_WAITING_FOR_TRACK_INFO);

					String text = "";
					if (info != null && info != TrackInfo2.empty())
					{
						String nl = System.getProperty("line.separator");
						// Example: item title A and song title B give A, two line separators, then
						// B; an empty song title gives A alone. Stream status, listener counts and
						// bitrate form the extra info section.
						text = (info.getSongTitle().length() > 0
								? item.title + nl + nl + info.getSongTitle()
								: item.title);

						// Append Shoutcast stream info
						String streamInfo =
								getString((info.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline)) + nl +
										getString(R.string.metadata_current_listeners, info.currentListeners,
												info.uniqueListeners) + nl +
										getString(R.string.metadata_peak_listeners, info.peakListeners) +
										nl +
												getString(R.string.metadata_max_listeners,
														info.maxListeners) + nl +
												getString(R.string.metadata_bitrate, info.bitrate);

						infoTitle = text;
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";

						text = streamInfo;
					}
					else
					{
						// Without stream info only the item title and, below, the description
						// remain.
						infoTitle = item.title;

						text = "";
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
					}

					infoShoutcast = text;
					infoDescription = item.description;

					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(D_TRACK_INFO);
					isNewError(item.uri);

				}
			});
		}
	}

	// Brings the cache state of each playlist item in line with the files
	// on storage and with what the audio service is currently playing.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads the list, both services and
		 * the views through it.
		 */
		Audio138958 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null)
			{
				boolean storageAvailable = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this list is not the one playing, currentItem is AudioItem.empty(), and
					// the current-item branch below also requires isPlaylistCurrent.
					AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									// A saved entry is unmarked unless storageAvailable holds and
									// its file exists; a DOWNLOADED entry becomes saved under the
									// same test, otherwise its state is reset to NONE.
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are queued again when networkAvailable holds;
								// PLAYING or STREAMING entries that are not this list's current
								// item become STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistCurrent || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when neither.
							if (isPlaylistCurrent && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the saved and downloaded states are
					// reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Tells onPostExecute whether any row needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only for a run that finished without cancel and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
