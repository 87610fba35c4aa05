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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own button, row-click and row context-menu listener; refreshAdapter passes
 * this instance three times to the PlaylistAdapter constructor, so these callbacks arrive here.
 */
public class Audio135226 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Passed to the playlist manager in every LOAD, EXPAND and SAVE intent, so all three
	 * operations work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio135226_playlist.json";
	/**
	 * Selected in the cache service as soon as the cache connection is established.
	 */
	final private static String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Shared-preferences file holding the repeat mode; the list scroll index is kept separately in
	 * getPreferences, the activity's own preferences.
	 */
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
	
	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	/**
	 * Each context-menu item carries one of these group ids, and its item id carries the playlist
	 * position; onContextItemSelected dispatches on the group and reads the position back from the
	 * item id. onCreateItemContextMenu here adds items only for the ringtone, notification, alarm
	 * and share groups.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;
	
	/**
	 * Supplies the audio_main layout; onCreate looks up the recycler view in it, and the seek bar,
	 * title and time views are looked up lazily later.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Filled in by audioServiceConnection and cleared in onDestroy. Most methods copy it into a
	 * local first and return early when it is null.
	 */
	private AudioService audioService;
	
	/**
	 * Broadcast receiver for information sent by the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheServiceConnection together with audioCacheService.
	 */
	private boolean cacheBound;
	/**
	 * When this is null, the download, queue and delete actions fall back to sending intents
	 * straight to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Broadcast receiver for information sent by the set ringtone service
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
	 * a second registration.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text. It is reset to 0 for each new result, saved
	 * with the instance state, and re-applied after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown in the track info dialog. A null or empty value hides that section and its
	 * heading, and all of them survive recreation through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It must be set before the getting-info dialog is
	 * shown, because onPrepareDialog reads it to start the fetch. It is saved as a parcelable so a
	 * recreated activity can fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last stream whose info fetch reported error code -1 or -3. isNewHtml compares
	 * against it, so that stream is not queried again and empty info is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; this enables the
	 * refresh action, saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service are ready; onCreate
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
	 * and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null until the options menu exists or when refresh is unavailable.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh starts before the menu item exists, so onCreateOptionsMenu can show the
	 * progress later; it is also saved across recreation.
	 */
	private boolean refreshInProgress;
	private boolean refreshAvailable;
	/**
	 * True from the moment track info is ready until the dialog is dismissed or cancelled;
	 * onPrepareDialog fills the dialog only while this is set.
	 */
	boolean trackInfoShowing;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Stays -1 until onCreate replaces it with the default index from AppNames; share text uses it
	 * when no track label is available.
	 */
	int sourceId = -1;
	/**
	 * Sound type and playlist position of a set-as-sound request that waits for the write-settings
	 * screen or a permission answer; -1 in both means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Whether the service is playing live or on demand.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * The last toast that has been shown.
	 */
	private Toast toast = null;
	
	private int savedSeek = -536870913;
	private int savedPosition = -536870913;
	/**
	 * Together with serviceStartRequested, this keeps onStart and playTrackAt from binding twice;
	 * onStop clears both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These switches decide which context-menu entries are added and whether a selected entry
	 * acts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * Flipped by blinkRunner on each run, so the time text alternates between shown and hidden.
	 */
	private boolean timeTextVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; dialog work
	 * from task callbacks goes through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Screen rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once by
	 * refreshAdapter or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Ids for the managed dialogs raised with showDialog and removed with removeDialog.
	 */
	private final int DIALOG_TRACK_INFO = 2;
	private final int DIALOG_GETTING_INFO = 3;
	
	// Request modify system settings
	private final int REQUEST_WRITE_SETTINGS = 50;
	
	/**
	 * The three request types are also used as permission request codes, so
	 * onRequestPermissionsResult maps the returned code straight to a sound type.
	 */
	private final int NO_REQUEST_TYPE = -1;
	private final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private final int REQUEST_PERMISSION_SET_ALARM = 3;
	/**
	 * Preference key holding the repeat mode as the enum constant's name.
	 */
	private final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * The ServiceConnection object for when the service is bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Adopts the service and reconciles playlists. If the service already holds a non-empty
		// playlist equal to ours, its instance replaces ours so the list shows its current index
		// and state. If it holds none or an empty one, it gets ours. A different non-empty
		// playlist is left alone. A pending autoPlayTrack is then played in preference to a
		// pending autoPlayPending.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// The binder's reference can yield null, which is why the block below checks
			// audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Set the playlist and settings for the audio service
			if (playlist != null && audioService != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(activePlaylist))
					{
						// The playlists are the same, but perhaps the index has changed.
						playlist = activePlaylist;
						// Every call that touches the service here sets player type 1, and the
						// same value travels as the PLAYER_TYPE extra in the play and start
						// intents.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// Start playback if appropriate
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
		// playTrackAt can bind again when it sees serviceBound false.
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * The ServiceConnection object for when the cache service is bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Selects the shared cache file first, then hands the activity-specific cache file name to
		// mergeAndDelete.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.selectCache(CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Audio135226_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// Drops the loader together with the cache binding.
			playlistLoader = null;
		}
	};
	
	/**
	 * Each run shows or hides the time text according to timeTextVisible and then inverts the
	 * flag, so consecutive runs alternate.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Blink the time display
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});
	
	/**
	 * Updates the seek bar and the time display while the track is playing.
	 */
	private Runnable progressRunner = new Runnable()
	{
		@Override
		public final void run()
		{
			AudioService service = audioService;
			if (service == null)
			{
				return;
			}
			
			SeekBar bar = seekBar;
			if (bar == null)
			{
				return;
			}
			
			int pos = service.getCurrentPosition();
			// A position of -1 means there is none; the bar still receives the value, but the text
			// shows 0:00 instead of a formatted time.
			if (pos != -1)
			{
				bar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				bar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (service.isPlaying())
			{
				bar.postDelayed(progressRunner, 1000L);
			}
		}
	};
	
	/**
	 * Builds the listening_to text for sharing. With a title, available album, artist and year are
	 * appended in parentheses, joined by commas. For example, title "Boom", album "Hits", no
	 * artist and year "2010" give "Boom (Hits, 2010)". A shareable item then gets a space and its
	 * URI. Without a title the URI alone is used, and with neither an empty string is formatted
	 * into listening_to.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String result = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			result = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear)
			{
				result = result + " (";
				if (hasAlbum)
				{
					result = result + album;
					if (hasArtist)
					{
						result = result + ", " + artist;
					}
					if (hasYear)
					{
						result = result + ", " + year;
					}
				}
				else if (hasArtist)
				{
					result = result + artist;
					if (hasYear)
					{
						result = result + ", " + year;
					}
				}
				else if (hasYear)
				{
					result = result + year;
				}
				result = result + ")";
			}
			// The length check only decides whether a space separates the label from the URI.
			if (item.isShareable())
			{
				if (result.length() > 0)
				{
					result = result + " ";
				}
				result = result + item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			result = item.uri;
		}
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * Records the request, then checks the storage permission. If it is not granted, a rationale
	 * dialog or a direct request follows, using the request type as request code, and
	 * onRequestPermissionsResult finishes the job from the pending fields. If it is granted, the
	 * sound is set at once and the pending fields are cleared. An unknown request type sets
	 * nothing.
	 */
	private void handleStoragePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking for it
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Uses the stored request type as request code, which
										// equals requestType unless another request replaced it
										// while the dialog was open.
										ActivityCompat.requestPermissions(Audio135226.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									}
									// The negative button drops the request; the cancel listener
									// below does the same for back or an outside tap.
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else
		{
			// Permission has already been granted
			int type;
			switch (requestType)
			{
				case REQUEST_PERMISSION_SET_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_PERMISSION_SET_NOTIFICATION:
				{
					type = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(trackIndex, type);
					break;
				}
				case REQUEST_PERMISSION_SET_ALARM:
				{
					type = RingtoneManager.TYPE_ALARM;
					setAsSound(trackIndex, type);
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing the allowed age in
	 * milliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.action.LOAD",
				null, this, Audio135226_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Shows details for a live stream item. It clears the pending fetch state, then posts to
	 * uiHandler so the dialog calls run on the handler's thread whatever thread the listener
	 * called from. Artist, album and year are cleared, so those sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					String shoutcast;
					// Compared by identity with TrackInfo2.empty(). Both null and the empty
					// instance show only the item title and description.
					if (info != null && info != TrackInfo2.empty())
					{
						String newline = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title is the item title,
						// two line separators and the song title; for example "Radio" and "Intro"
						// give "Radio", a blank line, then "Intro".
						trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title
								+ newline + newline + info.getSongTitle()) : item.title;
						// A nonzero status selects the online text; the listener counts, peak,
						// maximum and bitrate follow, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the activity's playlist, each when present, and
	 * stores it under PREF_REPEAT_MODE with a synchronous commit so getRepeatMode reads it back at
	 * once. A null or empty message, as passed from the options menu, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Set the playlist repeat mode
		AudioService service = audioService;
		if (service != null)
		{
			service.setRepeatMode(repeatMode);
		}
		Playlist plist = playlist;
		if (plist != null)
		{
			plist.repeatMode = repeatMode;
		}
		
		// Store the new setting
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE,
						repeatMode.name());
				editor.commit();
			}
		}
		
		// Let the user know
		if (msg != null && msg.length() > 0
				&& msg != null && msg.length() > 0)
		{
			// One Toast object is created lazily and reused, so a new message replaces the text of
			// the one already showing.
			if (toast == null)
			{
				toast = Toast.makeText(Audio135226.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	// Convenience method for showing a confirm dialog asking for OK/cancel
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons report to the same listener, which tells OK from cancel by the which
		// argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Checks to see if the provided HTML differs from the last bad HTML.
	 * @param html The HTML to compare.
	 * @return Returns true if the HTML is not null and differs from the last bad HTML.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Used when the app may not change system settings. The OK button opens the system screen for
	 * this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the stored request.
	 * canWriteSettings is true below Android M, so this path only runs where that settings action
	 * exists.
	 */
	private void requestWriteSettings(final int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI limits the settings screen to this app's own
								// switch.
								settings.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
								startActivityForResult(settings, REQUEST_WRITE_SETTINGS);
								break;
							}
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Attaches the given playlist to the audio service, keeping the currently
	 * playing track selected when the service already holds the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			// With no playlist in the service, the new one is attached without copying index or
			// position.
			if (activePlaylist != null)
			{
				Playlist.prepare();
				if (!activePlaylist.matches(playlist))
				{
					// A different playlist in the service is left in place and the new one is not
					// attached.
					if (!activePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int selectedIndex = activePlaylist.getCurrentIndex();
					if (selectedIndex == -1
							|| !AudioItem.areSame(activePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							selectedIndex = newPlaylist.indexOf(item);
							if (selectedIndex == -1)
							{
								// Look for matches by URI
								selectedIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex))
					{
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// Runs for both matching and same-but-changed playlists, so the new instance
				// resumes at the service's playback position.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
	
	/**
	 * Stores the text so it is saved with the instance state, then shows it in the title view,
	 * which is looked up again after onStop or playTrackAt clear the cached reference.
	 */
	private void showStatusText(String msg)
	{
		statusText = msg;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(msg);
		}
	}
	
	/**
	 * Marks the index current in the activity's playlist, then, if the adapter has an item there
	 * and a service reference exists, attaches the playlist and sends a play intent carrying
	 * TRACK_INDEX. Without a service reference nothing is started. A service whose connection was
	 * lost is also bound again here.
	 */
	private void playTrackAt(int ndx)
	{
		Playlist plist = playlist;
		if (plist != null)
		{
			plist.setCurrentIndex(ndx);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? adapter.getItem(ndx) : null;
		if (playItem != null)
		{
			AudioService service = audioService;
			if (service != null)
			{
				service.setPlaylist(playlist);
				service.playerType = 1;
				service.setAutoPlay(false);
				Intent audioIntent = new Intent(service.getPlayAction(),
						null, this, service.getClass());
				audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", ndx);
				this.startService(audioIntent);
				// Forces the next status update to look up the title view again.
				titleView = null;
				if (!serviceBound)
				{
					serviceStartRequested = true;
					bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Sets the item at the specified index as a system sound of the specified type.
	 *
	 * @param ndx      A playlist index.
	 * @param soundType One of the values in the RingtoneManager class: RingtoneManager.TYPE_RINGTONE,
	 *                 RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
	 */
	private void setAsSound(int ndx, final int soundType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem playItem;
			Playlist plist = playlist;
			if (plist != null)
			{
				playItem = plist.isValidIndex(ndx) ? plist.getItem(ndx) : null;
				if (playItem != null)
				{
					if (playItem.type.isLiveStream())
					{
						String soundName = getSoundTypeLabel(soundType);
						String msg = getString(R.string.unable_to_set_live_stream, soundName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", playItem);
					intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", plist.folder);
					intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundName = getSoundTypeLabel(soundType);
			String msg = getString(R.string.unable_to_set_no_external_storage, soundName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its localized label for messages; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three types.
	 */
	private String getSoundTypeLabel(int soundType)
	{
		String soundName = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundName = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundName;
	}
	
	/**
	 * Lower-cases the fixed word and appends "_event", giving "soundboard_event".
	 */
	private static String getEventName()
	{
		String eventName = "Soundboard";
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}
	
	/**
	 * Builds an empty playlist with the same id used in onCreate plus the current modes and class
	 * name, and places it in the manager's static slot before sending the EXPAND intent. The
	 * intent carries the four resource arrays to expand from and asks for the result to be saved.
	 * The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and updateRefreshAction shows progress
	 * until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio135226_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio135226/playlist_589630_617121_135226";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio135226_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio135226_track_files);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio135226_track_titles);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio135226_track_descriptions);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio135226_track_types);
		
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the index saved by saveScrollPosition (0 if none). It then serves a pending auto-play
	 * request when the service is available; with no service the flags are kept for
	 * onServiceConnected.
	 */
	private void refreshAdapter()
	{
		// Do nothing if the list is not yet created
		RecyclerView list = recyclerView;
		if (list == null)
		{
			return;
		}
		
		// Configure adapter
		if (list.getAdapter() == null)
		{
			list.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout.audio_list_row_audio135226));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// Restore the previous position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int ndx = prefs.getInt("listIndex", 0);
			LinearLayoutManager layout = layoutManager;
			if (layout != null)
			{
				layout.scrollToPosition(ndx);
			}
		}
		
		// If auto play has been requested, play the track.
		if (playlist != null)
		{
			AudioService svc = audioService;
			if (svc != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSamePlaylist(svc.getPlaylist());
					// Playback starts only if the service is stopped, or paused on another
					// playlist; a track paused in this same playlist is left paused, yet the
					// request is still consumed.
					boolean startPlayback = svc.isStopped()
							|| (svc.isPaused() && !samePlaylist);
					if (startPlayback)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean samePlaylist = playlist.isSamePlaylist(svc.getPlaylist());
					
					if (svc.isStopped()
							|| (svc.isPaused() && !samePlaylist))
					{
						playTrackAt(0);
					}
				}
				else
				{
					return;
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException. The fallback chain below runs only
	 * when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString(PREF_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Yields SEQUENTIAL; PlaylistManagerReceiver, onCreate and expandPlaylist copy the result onto
	 * the playlists they build or adopt.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row under listIndex in the activity's own preferences, so
	 * refreshAdapter can scroll back to it; called from onPause and before a refresh.
	 */
	private void saveScrollPosition()
	{
		LinearLayoutManager layout = layoutManager;
		if (layout != null)
		{
			int ndx = layout.findFirstCompletelyVisibleItemPosition();
			if (ndx == RecyclerView.NO_POSITION)
			{
				// If all of the items are partially visible, save the first one.
				ndx = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", ndx);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Looks the time view up on first use and keeps it; calls before the layout has the view do
	 * nothing.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Returns false while the cache service is unbound or the name is null or empty; otherwise
	 * checks whether the file at the path the cache service gives for that name exists.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * True only when the service holds this screen's playlist; previous and next use it to choose
	 * between service commands and moving the local selection, and AudioServiceReceiver drops
	 * broadcasts when it is false.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Below Android M there is no runtime grant for system settings, so writing is assumed
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing telephony manager counts as a phone; a device reporting PHONE_TYPE_NONE is not
	 * one, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * in refreshInProgress so onCreateOptionsMenu can apply it once the menu is built.
	 */
	private void updateRefreshAction()
	{
		boolean needsUpdate = true;
		final MenuItem item = refreshItem;
		if (item != null)
		{
			MenuItemCompat.expandActionView(item);
			needsUpdate = false;
		}
		refreshInProgress = needsUpdate;
	}
	
	/**
	 * Clears the progress both on the item and in the deferred flag, so a later menu rebuild does
	 * not restart it.
	 */
	private void stopRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}
	
	/**
	 * The playlist is put in the manager's static slot and the SAVE intent names the file to write
	 * it to.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.action.SAVE",
				null, this, Audio135226_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio135226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * A negative position, such as a click on a row no longer bound to data, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		
		// Update analytics
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio135226");
	}
	
	/**
	 * Called when a list item will be displaying a set of context menu items.
	 *
	 * @param menu          The context menu that is being built
	 * @param position      The position of the data set associated with this menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem mediaItem = playlist.getItem(position);
			if (mediaItem != null)
			{
				menu.setHeaderTitle(mediaItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice())
			{
				menu.add(MENU_GROUP_RINGTONE,
						position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION,
						position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE,
						position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio135226_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * The settings screen's result code is not used; the permission is checked again instead. When
	 * it is granted and a request is pending, the flow goes on to the storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// The user has granted the right to modify system settings,
				// so proceed with whatever we were doing.
				if (pendingRequestType != NO_REQUEST_TYPE
						&& pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = NO_REQUEST_TYPE;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport buttons and the repeat indicator; clicks on other views fall through
	 * every branch and do nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		/*
		 * Determine which button was pressed and perform the appropriate action
		 */
		int id = v.getId();
		if (id == R.id.play)
		{
			AudioService svc = audioService;
			if (svc != null)
			{
				svc.setPlaylist(playlist);
				svc.playerType = 1;
				Intent playIntent = new Intent(svc.getPlayAction(),
						null, this, svc.getClass());
				// Sends the playlist's current index, or 0 without a playlist, so play resumes at
				// the selected track.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
				startService(playIntent);
				
				// Update analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio135226");
			}
		}
		else if (id == R.id.pause)
		{
			AudioService svc = audioService;
			if (svc != null)
			{
				Intent pauseIntent = new Intent(svc.getPauseAction(),
						null, this, svc.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			AudioService svc = audioService;
			if (svc != null)
			{
				Intent stopIntent = new Intent(svc.getStopAction(),
						null, this, svc.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this playlist it changes track; otherwise only the local
			// selection moves and the list is redrawn. Next below works the same way.
			if (isPlaybackActive())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				Playlist plist = playlist;
				if (plist != null)
				{
					plist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio135226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaybackActive())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				Playlist plist = playlist;
				if (plist != null)
				{
					plist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio135226.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode state = getShuffleMode();
			String message;
			if (state == Playlist.ShuffleMode.SEQUENTIAL)
			{
				state = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				state = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode state = getRepeatMode();
			switch (state)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default:
					return;
			}
		}
	}
	
	/**
	 * Item id -1 means no playlist position, so the event goes to the superclass. Otherwise the
	 * group picks the action and the item id is the position. A recognized group that cannot act
	 * breaks to the final return true, so the event is still consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int audioIndex = item.getItemId();
		if (audioIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_INFO)
		{
			// Show the track information
			if (playlist != null)
			{
				AudioItem infoItem = playlist.getItem(audioIndex);
				if (infoItem != null)
				{
					infoItem.type.isLiveStream();
					pendingItem = infoItem;
					// pendingItem is set first because onPrepareDialog for this dialog reads it to
					// start the fetch.
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		
		Intent audioIntent;
		switch (groupId)
		{
			case MENU_GROUP_RINGTONE:
			{
				// The setting flow needs the system-settings right first; without it the user is
				// sent to that screen and onActivityResult continues the request. The notification
				// and alarm cases follow the same path.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, audioIndex);
						return true;
					}
					requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, audioIndex);
					return true;
				}
				break;
			}
			
			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, audioIndex);
						return true;
					}
					requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, audioIndex);
					return true;
				}
				break;
			}
			
			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						handleStoragePermission(REQUEST_PERMISSION_SET_ALARM, audioIndex);
						return true;
					}
					requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, audioIndex);
					return true;
				}
				break;
			}
			
			case MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(audioIndex);
						if (currentItem != null)
						{
							// The share text is the track label, or the listening_to text with the
							// app name when the label is empty.
							String label = buildTrackLabel(currentItem);
							String media = label.length() == 0
									? getString(R.string.listening_to, AppNames.getName(this, sourceId))
									: label;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, media);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			
			// Only remote, non-live items qualify. A play intent for AudioService, carrying the
			// index, player type, playlist id, manager prefix, title and a pending reload of the
			// playlist file, is wrapped in a PendingIntent. That PendingIntent goes to the cache
			// service with the download, which starts playback after downloading. Each
			// PendingIntent gets its own code from RequestCodes.next().
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				// Download the selected track, then play it
				if (playlist != null)
				{
					AudioItem mediaItem = playlist.getItem(audioIndex);
					if (mediaItem != null && mediaItem.isRemote() && !mediaItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist plist = playlist;
						String title = mediaItem.title;
						Intent submitIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
								null, this, AudioService.class);
						submitIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", audioIndex);
						submitIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
						if (plist != null)
						{
							submitIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", plist.id);
						}
						// Pass the prefix of the playlist manager which submitted the play request
						submitIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
								Audio135226_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							submitIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
						}
						Intent loadIntent = Audio135226_PlaylistManager.createLoadIntent(this,
								PLAYLIST_FILENAME);
						submitIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, submitIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts the
							// service.
							if (audioCacheService != null)
							{
								audioCacheService.download(mediaItem.uri, false, true, pendingIntent);
							}
							else
							{
								// The caching service has not been bound, so start it manually
								Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", mediaItem.uri);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							
							// Update analytics
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio135226");
							return true;
						}
						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			
			// Same eligibility as download-and-play, but the download is queued without playback,
			// with AUTOPLAY false on the fallback intent.
			case MENU_GROUP_QUEUE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem mediaItem = playlist.getItem(audioIndex);
					if (mediaItem != null && mediaItem.isRemote() && !mediaItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(mediaItem.uri);
							return true;
						}
						// The caching service has not been bound, so start it manually
						audioIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", mediaItem.uri);
						audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
						startService(audioIntent);
						return true;
					}
				}
				break;
			}
			
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem mediaItem = playlist.getItem(audioIndex);
					if (mediaItem != null)
					{
						audioCacheService.cancelDownload(mediaItem.uri);
						return true;
					}
				}
				break;
			}
			
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_ALT:
			{
				playTrackAt(audioIndex);
				
				// Update analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio135226");
				return true;
			}
			
			// Pause and stop act only on the current item of the playlist the service holds; other
			// positions do nothing.
			case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(audioIndex))
				{
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioIntent = new Intent(audioService.getPauseAction(),
							null, Audio135226.this, audioService.getClass());
					startService(audioIntent);
					return true;
				}
				break;
			}
			
			case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(audioIndex))
				{
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioIntent = new Intent(audioService.getStopAction(),
							null, Audio135226.this, audioService.getClass());
					startService(audioIntent);
					return true;
				}
				break;
			}
			
			// For the current track of the service's playlist, playback seeks to 0 and any stored
			// cache progress is reset. For another track only the cache progress is reset, which
			// needs a bound cache service. The list is redrawn when either happened.
			case MENU_GROUP_RESTART:
			{
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(audioIndex))
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(audioIndex), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(audioIndex), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			
			// Deletes the cached file directly or, when the cache service is not bound, through a
			// DELETE intent.
			case MENU_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem mediaItem = playlist.getItem(audioIndex);
					if (mediaItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(mediaItem.uri);
							return true;
						}
						audioIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						audioIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", mediaItem.uri);
						startService(audioIntent);
						return true;
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Order matters. Views and sourceId are set up first, then saved state is restored. Next the
	 * auto-play index is read from the intent, and last the playlist is obtained. While the
	 * manager is idle, an expandable playlist is loaded from its file and any other is built from
	 * resources at once. While the manager is busy, only the refresh flags and progress are set,
	 * and PlaylistManagerReceiver, registered in onStart, takes the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio135226_activity_title);
		
		// Set up the list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (sourceId == -1)
		{
			sourceId = AppNames.getDefaultIndex(this);
		}
		
		// Check to see if we have a saved state
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = gettingTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info fetch was running, which counts as getting track
			// info for the playlist age below.
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showStatusText(statusText);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, so no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// Read the current playlist
		if (!Audio135226_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio135226_track_types, R.array.Audio135226_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				
				// Reload the saved playlist; accept any age while track info is shown.
				long maxAgeMs = TimeUnit.DAYS.toMillis(1);
				if (trackInfoShowing || gettingTrackInfo)
				{
					maxAgeMs = 0;
				}
				loadPlaylist(maxAgeMs);
			}
			else
			{
				// Build the playlist from the local resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id as in expandPlaylist, so playlists built either way carry one identity.
				expander.id = "Audio135226/playlist_589630_617121_135226";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio135226_track_files,
						R.array.Audio135226_track_titles,
						R.array.Audio135226_track_descriptions,
						R.array.Audio135226_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else
		{
			// A recreated activity already has these flags from the bundle; only a fresh start
			// computes them.
			if (savedInstanceState == null)
			{
				// Configure the initial state for the user interface
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio135226_track_types, R.array.Audio135226_track_files);
			}
			
			// A running expansion shows refresh progress, which stopRefreshAction ends when
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			if (Audio135226_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Rotation at creation time; onPause compares against it.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both
	 * OK and cancel clear trackInfoShowing. Cancelling the progress dialog cancels a running task,
	 * clears the pending state and removes the dialog so the next request builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						}).create();
			}
			case DIALOG_GETTING_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The share item is forced into the action bar when shareMenuVisible, otherwise removed. The
	 * refresh item is kept only when refresh is available, and progress deferred by
	 * updateRefreshAction is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		if (shareMenuVisible)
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
		
		if (refreshAvailable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		AudioService svc = audioService;
		if (svc != null && !retainingInstance && svc.isPlaying())
		{
			Intent stopIntent = new Intent(svc.getStopAction(),
					null, Audio135226.this, svc.getClass());
			startService(stopIntent);
		}
		
		// Stop the fetching of any AsyncTask for track info
		TrackInfoTask task = pendingTask;
		if (task != null)
		{
			task.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Handled items return true; anything left unhandled, including the shuffle items and repeat
	 * items chosen without a playlist, goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This entry only ever shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The scroll position is stored before expanding, because refreshAdapter scrolls
				// back to the stored index when the new playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				
				// Update analytics
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio135226");
				handled = true;
				break;
			}
			
			case R.id.repeat_mode_all:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_off:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_single:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			
			case R.id.share:
			{
				// Share the current track
				String title = "";
				// While the service is active, the text comes from its now-playing text, skipped
				// when it equals the no_track string, plus the current item's URI if shareable.
				// Otherwise the label of the playlist's current item is used. The app-name text is
				// the last fallback.
				if (audioService != null && audioService.isActive())
				{
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0
							&& !itemTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, itemTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (title.length() > 0)
						{
							title = title + " ";
						}
						title = title + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = buildTrackLabel(playlist.getCurrentItem());
				}
				String media = title.length() == 0
						? getString(R.string.listening_to, AppNames.getName(this, sourceId))
						: title;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, media);
				
				// Start the share intent
				startActivity(shareIntent);
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			
			case R.id.stop:
			{
				AudioService svc = audioService;
				if (svc != null)
				{
					Intent stopIntent = new Intent(svc.getStopAction(),
							null, Audio135226.this, svc.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			
			default:
				handled = false;
				break;
		}
		
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Rotation is compared with the value captured in onCreate: created at ROTATION_0 and paused
	 * at ROTATION_90 means a rotation, so playback continues. The retain flag is cleared here
	 * because onRetainCustomNonConfigurationInstance runs later in a configuration change, so
	 * onDestroy sees true only in that case.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stop playback unless the activity is only being rotated
		AudioService svc = audioService;
		if (svc != null && svc.isPlaying())
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				if (displayRotation == rotation)
				{
					Intent stopIntent = new Intent(svc.getStopAction(),
							null, Audio135226.this, svc.getClass());
					startService(stopIntent);
				}
			}
		}
		saveScrollPosition();
		retainingInstance = false;
	}
	
	/**
	 * Fills the track info dialog from the trackInfo fields. Each of artist, album, year, stream
	 * status and description has a heading, a divider line and a value; a non-empty value shows
	 * all three, otherwise all three are GONE. For the getting-info dialog it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		TextView textView;
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled while the dialog is not meant to show or its view was not
				// inflated.
				if (!trackInfoShowing || trackInfoView == null)
				{
					break;
				}
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String trackTitle;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						trackTitle = trackInfoTitle;
					}
					else
					{
						trackTitle = getString(R.string.track_has_no_title);
					}
					textView.setText(trackTitle);
				}
				
				View layout = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView valueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (layout != null)
					{
						layout.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null)
					{
						valueTextView.setText(trackInfoArtist);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
					{
						layout.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueTextView != null)
					{
						valueTextView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				valueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (layout != null)
					{
						layout.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null)
					{
						valueTextView.setText(trackInfoAlbum);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
					{
						layout.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					
					if (valueTextView != null)
					{
						valueTextView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				valueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (layout != null)
					{
						layout.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null)
					{
						valueTextView.setText(trackInfoYear);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
					{
						layout.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueTextView != null)
					{
						valueTextView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				valueTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (layout != null)
					{
						layout.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null)
					{
						valueTextView.setText(trackInfoShoutcast);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (layout != null)
					{
						layout.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueTextView != null)
					{
						valueTextView.setVisibility(View.GONE);
					}
				}
				layout = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				valueTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (layout != null)
					{
						layout.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null)
					{
						valueTextView.setText(trackInfoDescription);
						valueTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView _scrollView = scrollView;
							// Posting defers the scroll until the text has been laid out, so the
							// restored offset has content to scroll over.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									_scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (layout != null)
					{
						layout.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueTextView != null)
					{
						valueTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Without a pending item the progress dialog is dismissed through a post. A live
			// stream is queried for stream info unless its URL last failed, in which case empty
			// info is shown at once. Other items are read as a bundled asset or fetched by URI,
			// and the listener fills the title, album, artist and year.
			case DIALOG_GETTING_INFO:
			{
				final AudioItem infoItem = pendingItem;
				if (infoItem == null)
				{
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
					return;
				}
				if (infoItem.type.isLiveStream())
				{
					if (isNewHtml(infoItem.uri))
					{
						pendingItem = infoItem;
						StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(infoItem, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only codes -1 and -3 record the URL, so a later request for that
								// stream shows empty info without fetching.
								if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
							}
						};
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						pendingTask = task;
						task.execute(infoItem.uri);
						return;
					}
					showTrackInfo(infoItem, TrackInfo2.empty());
					return;
				}
				
				pendingItem = infoItem;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A null result leaves album, artist and year null, which hides their
						// sections, and the title falls back to the item's own title.
						String title = info != null ? info.title : null, album = info != null ? info.album : null,
							artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_INFO);
						trackInfoTitle = title != null && title.length() > 0 ? title : infoItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = infoItem.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (infoItem.isAsset())
				{
					// This is a bundled asset, so read its metadata from the asset file.
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						String baseFilename = infoItem.uri;
						// The audio file may be in a subdirectory of the assets directory.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
						{
							// For example, folder "sounds" and URI "boom.mp3" open the asset
							// "sounds/boom.mp3".
							baseFilename = folder + "/" + baseFilename;
						}
						AssetFileDescriptor afd = getAssets().openFd(baseFilename);
						task.execute(afd);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(infoItem, null);
								}
							});
						}
						return;
					}
				}
				// Neither a live stream nor an asset: the URI is read by StreamInfoTask, whose
				// result goes through the same listener.
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(infoItem.uri);
				break;
			}
		}
	}
	
	/**
	 * Checks the repeat submenu entry for the stored mode, with the off entry for OFF or any other
	 * value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the repeat mode label
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				Playlist.RepeatMode state = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (state)
				{
					case ONE_TRACK:
					{
						repeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem repeatModeStateItem = repeatModeMenu.findItem(repeatModeId);
				if (repeatModeStateItem != null)
				{
					repeatModeStateItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the request type, so a grant sets the matching sound for the stored
	 * position. A denial or empty result does nothing, and the pending fields are cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only for an expandable playlist, the manager's stored status decides: EXPANDED triggers a
	 * new expansion, SAVED a reload accepting files up to one day old, and any other status
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio135226_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks a configuration change so onDestroy leaves playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// If this instance is being saved, make sure we don't stop playback.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys onCreate reads back. The track info scroll offset is read live from the
	 * dialog's scroll view, and only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the player type preference, binds SoundboardService with the START action unless a
	 * binding exists or is already requested, and registers the three local receivers. Each
	 * receiver is registered only while its field is null, mirroring the unregister-and-null steps
	 * in onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Bind to the soundboard service
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds and unregisters. The cached views are dropped so they are looked up
	 * again, and refresh progress is stopped. Resetting serviceStartRequested lets the next
	 * onStart bind again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio135226_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int statusBarColor)
	{
		// -1 means no color was found, so the previous color is kept.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}
	
	/**
	 * Leaving the screen by user action, such as the home button, stops playback unless a
	 * configuration change is retaining the instance.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		AudioService svc = audioService;
		if (svc != null && !retainingInstance && svc.isPlaying())
		{
			Intent stopIntent = new Intent(svc.getStopAction(),
					null, Audio135226.this, svc.getClass());
			startService(stopIntent);
		}
	}
	
	/**
	 * A broadcast receiver for receiving status updates from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * A broadcast receiver for receiving status updates from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced, because it compares the service's list
				// with the old playlist. If the service held no playlist or this one, the new
				// instance is attached even when syncServicePlaylist declined to attach it.
				boolean playlistWasAttached = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playlistWasAttached = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio135226_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylistToFile();
					
					if (playlistWasAttached)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			}
			if ("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistWasAttached = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playlistWasAttached = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio135226_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					
					if (playlistWasAttached)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Progress ends even when no playlist was returned.
				stopRefreshAction();
				return;
			}
			if (!"com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						
						default:
							break;
					}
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
	 * A broadcast receiver for receiving status updates from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Ignore updates for other playlists
			if (!isPlaybackActive())
			{
				return;
			}
			
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
				{
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				SeekBar bar = seekBar;
				if (bar != null)
				{
					int newPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					bar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (message != null)
				{
					showStatusText(message);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist items in line with the files and the playback state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio135226 activity;
		
		/**
		 * Walks the playlist and corrects each cached item's stored state, returning true in the
		 * flag named error whenever a state was changed, which makes onPostExecute redraw the
		 * list. Cancellation is checked before each item.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist plist = activity.playlist;
			boolean error = false;
			if (plist != null && activity.audioCacheService != null)
			{
				// Saved and downloaded files count as usable only on Wi-Fi with the file present.
				// For example, a saved item whose file exists but is reached over mobile data has
				// its saved mark cleared.
				boolean networkAvailable = NetworkState.isWifi();
				boolean dataNetworkAvailable = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With the service on another playlist, the empty item matches no entry, so no
					// item counts as the current track.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					error = false;
					for (int ndx = 0; ndx < count && !isCancelled(); ndx++)
					{
						AudioItem item = activity.playlist.getItem(ndx);
						if (item != null)
						{
							String uri = item.uri;
							boolean onCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (!(networkAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										error = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (networkAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									error = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued item is queued for download again when a data
								// connection exists and the item is remote and not live.
								if (dataNetworkAvailable
										&& state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !onCurrentTrack))
								{
									// The cache item's status has become inconsistent with its actual playback state.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									error = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and untouched otherwise.
							if (isPlaying && onCurrentTrack)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								error = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the saved and downloaded marks are corrected;
					// playback states are left as they are.
					int count = activity.playlist.size();
					error = false;
					for (int ndx = 0; ndx < count && !isCancelled(); ndx++)
					{
						AudioItem item = activity.playlist.getItem(ndx);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (networkAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (networkAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								error = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService svc = activity.audioCacheService;
			}
			return error;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * The result is the Boolean returned by doInBackground; the list is redrawn only when
		 * states changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean success = (Boolean)result;
			if (!isCancelled() && success && activity.recyclerView != null)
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
