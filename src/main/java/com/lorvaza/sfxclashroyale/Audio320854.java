/*
 * Drives a soundboard screen: a RecyclerView of audio tracks whose playlist is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio320854_PlaylistManager through service intents and answered by local broadcasts. Playback
 * goes through a bound audio service: row taps, context-menu entries and toolbar buttons hand it
 * the playlist and send play, pause, stop, next or previous intents, while AudioServiceReceiver
 * and progressUpdater feed its state back into the list, seek bar and time text. Context-menu
 * handling also covers setting a track as ringtone, notification or alarm sound after a chain of
 * write-settings and storage permission steps that carry the request in pendingType and
 * pendingIndex, plus sharing, cached downloads and a track-info dialog filled by background tasks.
 * Binding and receiver registration happen in onStart and are undone in onStop.
 */
package com.lorvaza.sfxclashroyale;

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

/**
 * Acts as its own click listener for the player buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * with a playlist index.
 */
public class Audio320854 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context-menu group ids. Each menu entry is added with the group as the action and the
	 * playlist index as the item id, so onContextItemSelected switches on the group and uses the
	 * item id as the track index.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_GROUP_PLAY = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog;
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog that starts the lookup, DIALOG_TRACK_INFO
	 * shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes double as pendingType values: requestSoundSetting passes the type as the
	 * permission request code, so onRequestPermissionsResult maps the code straight back to the
	 * RingtoneManager type. REQUEST_WRITE_SETTINGS is the activity-result code for the system
	 * write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 86400000 ms is 24 hours; passed to loadPlaylist as the maximum age on a fresh start and in
	 * onRestart, while onCreate passes 0 when it is restoring track-info state.
	 */
	private static final long MAX_MILLISECS_SINCE_LAST_LOADED = 86400000L;

	private static boolean firstStart = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Volatile because stream-info callbacks write it while isNewBad7Html reads it; holds the
	 * live-stream uri whose last info lookup failed so that same uri is not queried again, and it
	 * survives recreation through onSaveInstanceState.
	 */
	volatile String lastBad7Html;

	/**
	 * The track-info fields below hold what onPrepareDialog renders in DIALOG_TRACK_INFO; all of
	 * them are saved in onSaveInstanceState and restored in onCreate so the dialog can be rebuilt
	 * after rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. It is stored before showDialog so onPrepareDialog knows
	 * what to look up, saved as a parcelable, and a restored non-null value makes onCreate treat
	 * the screen as showing track info.
	 */
	AudioItem gettingTrackInfoItem;


	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;


	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * pendingType and pendingIndex keep a sound-setting request alive across the rationale dialog,
	 * the system permission prompt and the write-settings screen; -1 in either means nothing is
	 * pending, and every exit path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
	 * onCreateOptionsMenu; as initialised, ringtone, notification and alarm entries are offered
	 * while share is not.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistLoader playlistLoader;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 until onCreate fills it from AppNames.getDefaultIndex; used to name the app in the
	 * fallback share text.
	 */
	private int appId = -1;

	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private AudioService audioService;
	private TextView trackTitleView;
	private final Handler handler = new Handler();
	private String statusText;
	private int toolbarColor;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One-shot autoplay requests: autoPlayTrack comes from the launching intent's "AutoPlayTrack"
	 * extra (-1 for none) and wins over autoPlayFirst; audioConnection and refreshList both
	 * consume and clear them so a later rebind does not replay.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * Rotation captured in onCreate; onPause compares it with the current rotation to tell a
	 * configuration change from the user leaving.
	 */
	private int displayRotation = -1;
	/**
	 * Set when startProgress runs before the refresh menu item exists, so onCreateOptionsMenu can
	 * start the spinner once the item is created; saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
	 * onUserLeaveHint skip stopping playback while it is true.
	 */
	private boolean retainingInstance;
	private boolean serviceBound = false;
	/**
	 * Guards against a second bindService call between requesting a bind and onServiceConnected;
	 * onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * One toast reused by setRepeatMode so repeated taps replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Refresh menu item, or null when the menu has not been built or has no refresh action;
	 * startProgress and stopProgress expand or collapse its action view.
	 */
	private MenuItem refreshItem;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through serviceRef, so the service instance is taken
			// from it instead of going through a bound interface.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service already has this same playlist, the activity adopts the
					// service's instance so the current index and play state shown in the list
					// match what is playing.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Service has no playlist or an empty one, so this activity's playlist is
					// handed over; a different non-empty service playlist is left alone here and
					// only replaced when a track is played.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// A specific autoplay track takes priority over autoPlayFirst; both flags are
				// cleared so the request runs once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service is pointed at audio_cache.dat first and only then given this
			// activity's Audio320854_cache.dat name through mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio320854_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Cleared with the binding since it depends on the cache service.
			playlistLoader = null;
		}
	};

	// Toggles the visibility of the current time view on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Visibility is set from the current flag and the flag is flipped afterwards, so
			// consecutive ticks alternate between shown and hidden.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reads the position straight from the service; a position of -1 means there is none,
			// and the time text then shows 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reposts itself every 1000 ms only while the service reports
					// playing, so the loop ends on its own once playback stops or pauses.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private static String getEventName()
	{
		// Evaluates to "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Entry point after write-settings access is known to be granted. It records the request,
	 * then, if external-storage write permission is missing, either shows the rationale dialog or
	 * asks the system directly, returning early in both cases so onRequestPermissionsResult
	 * finishes the work. With the permission already granted it maps the request type to a
	 * RingtoneManager type, for example PERMISSION_REQUEST_NOTIFICATION_SOUND to
	 * TYPE_NOTIFICATION, calls setSound and clears the pending values.
	 */
	private void requestSoundSetting(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// The same listener serves both dialog buttons, so the button id
								// decides: OK asks for the permission with pendingType as request
								// code, Cancel drops the pending request.
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									ActivityCompat.requestPermissions(Audio320854.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								}
								else
								{
									pendingType = -1;
									pendingIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			}

			// The request type becomes the request code, which onRequestPermissionsResult switches
			// on.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		switch (type)
		{
			case PERMISSION_REQUEST_RINGTONE :
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND :
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM_SOUND :
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default :
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Used when the app may not write system settings. On OK it opens the system write-settings
	 * screen for this package; the outcome arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which resumes through requestSoundSetting using the stored
	 * pendingType and pendingIndex.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						else
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share clickListener, which must test the button id; cancelListener covers
	 * dismissing with back or a touch outside, so every path can reset the pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Turns a RingtoneManager type into its user-facing label; any other value throws
	 * IllegalArgumentException, so callers pass only the three types setSound receives.
	 */
	private String getTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE :
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM :
				name = getString(R.string.alarm_sound);
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}



	/**
	 * Final step of setting a sound. It requires mounted external storage, a playlist, a valid
	 * index and a non-live item, and refuses the ringtone type on devices without telephony; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type, and reports back through broadcasts that SetRingtoneReceiver listens
	 * for.
	 */
	private void setSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Do not set ringtone on wi-fi devices
						if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(Audio320854.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									 .show();

							return;
						}

						Intent intent = new Intent(Audio320854.this, SetRingtoneService.class);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(Audio320854.this,
									   getString(R.string.unable_to_set_live_stream, getTypeName(type)),
									   Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio320854.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							 .show();
				}
			}
			else
			{
				Toast.makeText(Audio320854.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio320854.this,
						   getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Settings.System.canWrite only exists from API 23 (M); below that, writing system settings is
	 * granted at install time, so true is returned.
	 */
	private boolean canWriteSettings()
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(Audio320854.this);
        } else {
            return true;
        }
	}

	// loadPlaylist asks the playlist manager service to load the playlist.
	private void loadPlaylist(long maxAgeMillis)
	{
		// PlaylistManagerReceiver handles the replies: PLAYLIST_LOADED adopts the loaded playlist
		// and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.action.LOAD", null, Audio320854.this, Audio320854_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio320854_playlist.json");
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// expandPlaylist tells the playlist manager service to expand the playlist.
	private void expandPlaylist()
	{
		// The expander here gets no resources, only id, modes and class name; the built playlist
		// is handed over through the static setCurrentPlaylist while the resource array ids travel
		// as extras. The local playlist shadows the field, so the activity's playlist is unchanged
		// until PLAYLIST_EXPANDED arrives.
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320854_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio320854/playlist_589630_617121_320854";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist playlist = expander.build();
		Audio320854_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320854_track_files);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320854_track_titles);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320854_track_descriptions);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320854_track_types);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio320854_playlist.json");
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// stopProgress.
		startProgress();
	}

	// savePlaylist saves the playlist on the playlist manager service.
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.action.SAVE", null, Audio320854.this, Audio320854_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio320854_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed over through
		// the static setCurrentPlaylist before the service starts.
		Audio320854_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// refreshList refreshes the list.
	private void refreshList()
	{
		// Creates the adapter on first use and afterwards only swaps in the current playlist, then
		// scrolls to the index stored by saveListIndex (0 if none). Autoplay then starts only when
		// the service is stopped, or paused on another playlist, so a track the user left paused
		// in this playlist is not restarted; for example autoPlayTrack 4 with the service playing
		// leaves playback alone but still clears the request.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
				playlist, R.layout.audio_list_row_audio320854));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
		   		adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayFirst)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
					{
							playTrack(0);
					}
				}
				else
					return;
			}

			autoPlayFirst = false;

		}
	}

	// updateServicePlaylist hands a newly loaded playlist to the audio service, keeping the
	// current track when the service is playing the same playlist.
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service or a new playlist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.prepare();

				// When the service's playlist is not this activity's current one but is the same
				// playlist as the new one, the playing track's position is carried over; a service
				// on an unrelated playlist makes the method return without touching the service.
				if (!oldPlaylist.matches(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = oldPlaylist.getCurrentIndex();

					// The old current index is trusted only if it still points at the item the
					// service is playing; otherwise the item is looked up in the new playlist,
					// first by item and then by uri. For example, if the playing item sits at
					// index 5 in the new list, setCurrentIndex(5) follows.
					if ((index == -1)
							|| (!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The playback position is copied over whenever the service already had a
				// playlist, including the matching case that skips the index search.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	// playTrack plays the selected track in the playlist.
	private void playTrack(int index)
	{
		// The cursor moves even if the adapter has no item at this index; the service is only told
		// to play when both the item and a bound service exist.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index): null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so setStatusText looks the view up again.
			trackTitleView = null;

			// The play intent doubles as the bind intent, so a service started here is also bound
			// and audioConnection runs on connect.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex(): 0;
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio320854");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service only when it holds this playlist; otherwise just
				// the local cursor moves and the rows are redrawn, so nothing starts playing.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					    adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting the mode
				// and showing a toast for the new one.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index given in onCreateItemContextMenu; -1 marks entries not
		// created there, which go to the superclass.
		final int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case CONTEXT_GROUP_RINGTONE :
				{
					if (ringtoneEnabled)
					{
						// Write-settings access is checked first, so the system settings screen
						// comes before the storage permission prompt; requestSoundSetting then
						// handles the storage part.
						if (canWriteSettings())
							requestSoundSetting(PERMISSION_REQUEST_RINGTONE, id);
						else
							requestWriteSettings(PERMISSION_REQUEST_RINGTONE, id);
					}

					break;
				}

				case CONTEXT_GROUP_NOTIFICATION_SOUND :
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestSoundSetting(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
						else
							requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
					}

					break;
				}

				case CONTEXT_GROUP_ALARM_SOUND :
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestSoundSetting(PERMISSION_REQUEST_ALARM_SOUND, id);
						else
							requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, id);
					}

					break;
				}

				case CONTEXT_GROUP_SHARE :
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
							{
								String msg = getListeningText(audioItem);

								// Falls back to naming the app when the item gives no text.
								if (msg.length() == 0)
									msg = getString(R.string.listening_to, AppNames.getName(this, appId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}

					break;
				}

				case CONTEXT_GROUP_TRACK_INFO :
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// Only the item is recorded here; onPrepareDialog for the progress
							// dialog starts the actual lookup.
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case CONTEXT_GROUP_DOWNLOAD :
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						// Only cacheable, non-live items are downloaded; a bound cache service
						// gets the call directly, otherwise a DOWNLOAD intent starts
						// AudioCacheService with autoplay off.
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.queueDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case CONTEXT_GROUP_DOWNLOAD_AND_PLAY :
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Builds a PendingIntent that plays this track through AudioService
							// once the download finishes, carrying the index, playlist id, manager
							// prefix, title and a nested PendingIntent that reloads the playlist
							// file. With flags 0 an existing matching PendingIntent would be
							// reused with its old extras, so each one gets a fresh request code
							// from RequestCodes.next().
							int requestCode = RequestCodes.next();
							// Local copy shadows the field for the extras below.
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent intentBroadcast = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
							intentBroadcast.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
							intentBroadcast.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

							if (playlist != null)
								intentBroadcast.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);

							intentBroadcast.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio320854_PlaylistManager.getActionPrefix());

							if ((title != null) && (!title.isEmpty()))
								intentBroadcast.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);

							Intent loadIntent = Audio320854_PlaylistManager.createLoadIntent(this, "Audio320854_playlist.json");
							intentBroadcast.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intentBroadcast, 0);

							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, playIntent);
								}
								else
								{
									Intent intent = new Intent(
										"com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", "Audio320854");
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case CONTEXT_GROUP_CANCEL_DOWNLOAD :
				{
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}

					break;
				}

				case CONTEXT_GROUP_DELETE :
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent(
									"com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				case CONTEXT_GROUP_PLAY_NOW :
				case CONTEXT_GROUP_PLAY :
				{
					playTrack(id);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio320854");
					break;
				}

				case CONTEXT_GROUP_PAUSE :
				{
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track; other rows are ignored.
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (samePlaylist && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intentBroadcast = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intentBroadcast);
						}
					}

					break;
				}

				case CONTEXT_GROUP_STOP :
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (samePlaylist && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intentBroadcast = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intentBroadcast);
						}
					}

					break;
				}

				case CONTEXT_GROUP_RESET :
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean reset = false;

						// On the current track playback seeks to 0 and the cached progress is
						// zeroed; on any other row only the cached progress is reset, which needs
						// a bound cache service. The rows are redrawn only when something was
						// reset.
						if (samePlaylist && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemProgress(playlist.getUri(id), 0);

							reset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(id), 0);
							reset = true;
						}

						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				default :
					// Unknown groups are left to the superclass; handled groups fall through to
					// return true.
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			// Only valid indexes get a menu; the header falls back to a generic title when the
			// item is missing, and the ringtone entry also requires a device with telephony.
			boolean isValidIndex = playlist.isValidIndex(index);
			if (isValidIndex) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
					menu.setHeaderTitle(audioItem.title);
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				if (ringtoneEnabled && isPhoneDevice())
					menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

				if (notificationEnabled)
					menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

				if (alarmEnabled)
					menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

				if (shareEnabled)
					menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// onRequestPermissionsResult -- Android M or higher
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode is the pendingType passed to requestPermissions; an empty grantResults array
		// means the prompt was cancelled, and the pending request is cleared whatever the outcome.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE :
			{
				// If the request is cancelled, the result arrays are
				// empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION_SOUND :
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}
			case PERMISSION_REQUEST_ALARM_SOUND :
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);

				break;
			}
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio320854_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if access is now granted the stored request
		// resumes through requestSoundSetting, which may still ask for storage permission;
		// otherwise the request is dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS :
			{
				if (canWriteSettings())
				{
					if ((pendingType != -1) && (pendingIndex != -1))
					{
						requestSoundSetting(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}

				break;
			}

			default :
				break;
		}

		// The superclass is called for every request code, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshed on each start from stored preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to SoundboardService; audioConnection then syncs playlists and runs any pending
		// autoplay. bindRequested stops repeated binds until onStop resets it.
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}


		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers exactly one of each. localBroadcastManager must already
		// be set, which onCreate does.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}


		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}


		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistIsExpandable)
		{
			if (!Audio320854_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		// View references are dropped so they are looked up again, and the refresh spinner is
		// collapsed.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// Stops playback on a real destroy; while the instance is being retained for a
		// configuration change the audio keeps playing.
		if ((audioService != null) && (!retainingInstance) && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the repeat submenu entry that matches the stored mode, using repeat_mode_off for
		// OFF and any other value.
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = subMenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		MenuItem item;

		// Sharing is either forced into the action bar with its own icon or removed from the menu.
		if (shareInActionBar)
		{
			item = menu.findItem(R.id.share);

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

		// The refresh item is kept only for expandable playlists; a spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction)
		{
			item = refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenActionReady)
				startProgress();
		}
		else
		{
			item = refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		boolean handled = true;

		switch (id)
		{
			case R.id.share:
			{
				String msg = "";

				// With an active service the share text is the now-playing text, ignoring the
				// no_track placeholder, plus the current item's uri when it is shareable;
				// otherwise the playlist's current item is described, and the app name is the last
				// fallback.
				if ((audioService != null) && (audioService.isActive()))
				{
					// Show what's currently playing if possible
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track))))
					{
						msg = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (audioItem.isShareable())
						{
							if (msg.length() > 0)
								msg += " ";

							msg += audioItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					msg = getListeningText(playlist.getCurrentItem());
				}

				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppNames.getName(this, appId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so refreshList can restore it after the
				// expanded playlist arrives.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio320854");
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off:
			{
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;

				break;
			}

			default :
			{
				handled = false;
				break;
			}
		}

		// Items not handled here, including the shuffle entries, go to the superclass.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}

		return true;
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Compares the rotation captured in onCreate: an unchanged rotation means the activity is
		// pausing for another reason, so playback is stopped.
		if ((audioService != null) && audioService.isPlaying())
		{
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			if (display != null)
			{
				int newRotation = display.getRotation();

				if (displayRotation == newRotation)
				{
					// Stop the audio if the user is not just rotating the
					// screen
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		saveListIndex();

		// Cleared here so only onRetainCustomNonConfigurationInstance, which comes after onPause
		// during a configuration change, can set it for onDestroy.
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On returning to the activity the playlist is refreshed from the manager's stored status:
		// EXPANDED triggers a new expansion, SAVED a load limited to 24 hours; other statuses do
		// nothing.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio320854_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_MILLISECS_SINCE_LAST_LOADED);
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

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// The user is leaving, for example to the home screen, so playback stops unless the
		// instance is being retained.
		if ((audioService != null) && (!retainingInstance))
		{
			if (audioService.isPlaying())
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index >= 0)
		{
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Play", "Audio320854");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the previous value is not written.
		if (showingTrackInfo && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set first because onStart registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the list
		setToolbarTitle(R.string.Audio320854_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppNames.getDefaultIndex(this);
		boolean showingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A lookup in progress at save time counts as showing track info for the max-age
			// decision below.
			if (gettingTrackInfoItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setStatusText(statusText);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// A launching intent can request a specific track; audioConnection or refreshList
			// plays it once.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the manager is already loading, no new load starts; the state is only restored and
		// the spinner resumed if an expansion is running.
		boolean isLoading = Audio320854_PlaylistManager.isLoading(this);

		if (!isLoading)
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio320854_track_types, R.array.Audio320854_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Both flags false means a plain start, which allows a playlist up to 24 hours
				// old; restoring with track info showing or being fetched passes 0 instead.
				boolean newlyCreated = (!this.showingTrackInfo) && (!showingTrackInfo);
				long maxAge = newlyCreated ? MAX_MILLISECS_SINCE_LAST_LOADED: 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the list can be filled right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio320854/playlist_589630_617121_320854";
				expander = expander.withResources(this, R.array.Audio320854_track_files, R.array.Audio320854_track_titles, R.array.Audio320854_track_descriptions, R.array.Audio320854_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start during loading the expandable check is redone, since no saved state
			// supplies it.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio320854_track_types, R.array.Audio320854_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			boolean isExpanding = Audio320854_PlaylistManager.isExpanding(this);

			if (isExpanding)
				startProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Stored for onPause's rotation check.
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO :
			{
				// Each section (artist, album, year, trackInfoShoutcast, description) is shown
				// only when its text is non-empty and otherwise hidden with GONE, so empty
				// headings take no space; a missing title falls back to track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// Title
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
					{
						String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
								? trackInfoTitle: getString(R.string.track_has_no_title);

						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog lays out its content;
								// scrolling immediately would be clamped against an unmeasured
								// view.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO :
			{
				final AudioItem audioItem = gettingTrackInfoItem;

				if (audioItem != null)
				{
					// Live streams are queried only when the uri differs from lastBad7Html;
					// otherwise an empty result is shown at once without a network lookup.
					if (audioItem.type.isLiveStream())
					{
						String html = audioItem.uri;

						if (isNewBad7Html(html))
						{
							gettingTrackInfoItem = audioItem;
							StreamInfoTask2.DownloadListener streamInfoCallback = new StreamInfoTask2.DownloadListener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									// The result counts as parsed only when it is not the shared
									// empty instance and reports a non-zero status; otherwise the
									// uri is remembered so the next request skips the lookup.
									boolean parsedOnline = (trackInfo != TrackInfo2.empty())
															   && (trackInfo.status != 0);

									if (!parsedOnline)
									{
										lastBad7Html = audioItem.uri;
									}

									showTrackInfo(audioItem, trackInfo);
								}

								@Override
								public void onError(String url, int errorCode)
								{
									// Only -3 and -1 keep the url, so that stream is not queried again.
									if (errorCode == -3 || errorCode == -1)
									{
										lastBad7Html = url;
									}
								}
							};
							StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamInfoCallback);
							trackInfoTask = streamInfoTask;

							streamInfoTask.execute(new String[]{html});
						}
						else
							showTrackInfo(audioItem, TrackInfo2.empty());
					}
					else
					{
						gettingTrackInfoItem = audioItem;
						TrackInfoListener streamInfoCallback = new Audio320854ShowTrackInfoListener(this, audioItem);

						// Assets are opened relative to the playlist folder when one is set, so
						// folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(streamInfoCallback);
							trackInfoTask = assetInfoTask;

							try
							{
								String uri = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;

								if ((folder != null) && (!"".equals(folder)))
									uri = folder + "/" + uri;

								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// An unopenable asset clears the lookup state and still shows the
								// dialog with empty info, posted to the handler.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null)
								{
									//Allowed to call from any thread
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							// Other non-live items have their uri read by StreamInfoTask with the
							// same listener.
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed instead of being
					// left spinning.
					if (handler != null)
					{
						//Allowed to call from any thread
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * Builds the share text: "title (artist, album, year)" with missing parts left out, just the
	 * title when all three are missing, or the uri when there is no title; shareable items with a
	 * title also get their uri appended. For example title "Hit" with only album "X" yields "Hit
	 * (X)". The result is always wrapped in the listening_to string, even when empty.
	 */
	private String getListeningText(AudioItem item)
	{
		String msg = "";

		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() <= 0)) {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					msg = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					msg = title + " (";

					if (hasArtist)
					{
						msg += artist;

						if (hasAlbum)
						{
							msg += ", " + album;
						}

						if (hasYear)
						{
							msg += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						msg += album;

						if (hasYear)
						{
							msg += ", " + year;
						}
					}
					else if (hasYear)
					{
						msg += year;
					}

					msg += ")";
				}
				else
				{
					msg = title;
				}

				if (item.isShareable())
				{
					if (msg.length() > 0)
						msg += " ";

					msg += item.uri;
				}
			}
		}

		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO :
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
				// reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both OK and cancel clear the flag so a later recreation does not reopen
						// the dialog.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}

			case DIALOG_GETTING_TRACK_INFO :
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the lookup and removes the dialog, so the
						// next showDialog builds it again through onCreateDialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	private void saveListIndex()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, stored as 0; refreshList reads it back under the
			// same "listIndex" key.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// commit writes synchronously, so the value is stored before a following
					// expandPlaylist runs.
					editor.commit();
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// Lookup state is cleared immediately, from whatever thread calls this, while the UI work
		// is posted to the main thread handler.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			//Allowed to call from any thread
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";

					// With real info the title gets the stream's song title after a blank line,
					// and the status, listener counts and bitrate are joined with line separators
					// into trackInfoShoutcast; without it only the item title is used.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
					{
						final String newLine = System.getProperty("line.separator");
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
								? audioItem.title + newLine + newLine + trackInfo.getSongTitle(): audioItem.title;
						shoutcastInfo += getString((trackInfo.status != 0)
								? R.string.metadata_status_online: R.string.metadata_status_offline);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
												   trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared and the scroll reset, so no values from
					// an earlier track remain.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					String html = audioItem.uri;
					isNewBad7Html(html);
				}
			});
		}
	}

	// setStatusText sets the status text view.
	private void setStatusText(String statusText)
	{
		// The text is kept in statusText so it survives recreation; the view is looked up lazily
		// because playTrack and onStop null it.
		this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private boolean isNewBad7Html(String html)
	{
		// A null uri is never new, so no lookup starts for it.
		return ((html != null) && (!html.equals(lastBad7Html)));
	}

	/**
	 * Applies the mode to the service and playlist, then persists its enum name under REPEAT_MODE
	 * in the shared SoundBoardActivity preferences, which getRepeatMode reads back; a null or
	 * empty msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && !msg.isEmpty() && (msg != null) && (msg.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(Audio320854.this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			// Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException
			// for a name no constant has.
			String value = preferences.getString("REPEAT_MODE",
												 Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As written the method returns SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private boolean isPhoneDevice()
	{
		// Without a TelephonyManager the device is treated as a phone; PHONE_TYPE_NONE means the
		// device has no telephony radio.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			int phone = TelephonyManager.PHONE_TYPE_NONE;
			phone = telephonyManager.getPhoneType();
			return (phone != TelephonyManager.PHONE_TYPE_NONE);
		}

		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	/**
	 * Expands the refresh item's action view at once when it exists, otherwise sets
	 * startProgressWhenActionReady so onCreateOptionsMenu starts it later.
	 */
	private void startProgress()
	{
		boolean waitForReady = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			waitForReady = false;
		}
		startProgressWhenActionReady = waitForReady;
	}

	private void stopProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenActionReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int vibrantSwatchColor)
	{
		if (toolbarSwatchColor != -1)
			toolbarColor = toolbarSwatchColor;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration change after onPause, so onDestroy sees true and leaves
		// playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// isPlayingThisPlaylist returns true if the current player is active
	// and that the current player is playing the same playlist.
	private boolean isPlayingThisPlaylist()
	{

		// Compares playlist identity only; it does not check whether anything is actually playing.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {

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
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
	 * playlist, reapply the stored repeat and shuffle modes, push it to the service and refresh
	 * the list; only LOADED saves again, and only EXPANDED stops the spinner. NOT_LOADED starts an
	 * expansion, and ERROR parses the status extra into a PlaylistStatus.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String status = null;
			boolean isSamePlaylist = false;
			Playlist.ShuffleMode shuffleMode = null;
			Playlist.RepeatMode repeatMode = null;

			if ("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the previous playlist; a service without a playlist counts as the same.
				isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio320854_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio320854_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Runs even when no playlist came back, so the spinner never stays up after an
				// expansion reply.
				stopProgress();

			}
			else if ("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager.broadcast.ERROR".equals(action))
			{
				status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name PlaylistStatus
					// lacks.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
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
	 * Updates the screen from audio service broadcasts, ignoring all of them unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				int type = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
				// Redraws every row so the play state shown in each matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar and time view are looked up lazily since onStop nulls seekBar.
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);

					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);

					if (currentTimeView != null)
						currentTimeView.setText(time);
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
				// Errors replace the status text only when the broadcast carries a message.
				String msg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

				if (msg != null)
					setStatusText(msg);
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and
	 * with the audio service's current state, returning whether any record changed so
	 * onPostExecute can redraw. The activity field must be set before execute, since every step
	 * reads the activity's playlist and services through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio320854 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean recycler = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean isWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isConnected();
				boolean samePlaylist = false;

				if (activity.audioService != null)
				{
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item so no row is treated as active.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean itemIsActive = audioItem.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.saved)
								{
									// A saved item keeps its flag only when on Wi-Fi and its cache
									// file name is non-empty and the file exists; otherwise the
									// saved flag is cleared and a redraw is requested.
									boolean shouldHaveFile = isWifi && (activity.cacheService != null)
																	 && (cacheItem.fileName != null)
																	 && (cacheItem.fileName.length() > 0)
																	 && (new File(
											activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (!shouldHaveFile)
									{
										activity.cacheService.setItemSaved(uri, false);
										recycler = true;
									}
								}
								else
								{
									// Not in saved folder, check if in download folder
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean shouldHaveFile = isWifi && (activity.cacheService != null)
																		 && (cacheItem.fileName != null)
																		 && (cacheItem.fileName.length() > 0)
																		 && (new File(
												activity.cacheService.getFilePath(cacheItem.fileName)).exists());

										if (shouldHaveFile)
										{
											activity.cacheService.setItemSaved(uri, true);
										}
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

										recycler = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// While online, items still marked QUEUED are queued again if
								// cacheable and not live; PLAYING or STREAMING marks on anything
								// but the active item become STOPPED.
								if (isOnline && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
									{
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& ((!samePlaylist) || (!itemIsActive)))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									recycler = true;
								}
							}

							// The active item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state continue
							// skips the redraw flag.
							if (samePlaylist && itemIsActive)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;

								recycler = true;
							}
						}
					}
				}
				else
				{
					//Audio service is not running
					int count = activity.playlist.size();

					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.saved)
								{
									boolean shouldHaveFile = isWifi && (activity.cacheService != null)
																	 && (cacheItem.fileName != null)
																	 && (cacheItem.fileName.length() > 0)
																	 && (new File(
											activity.cacheService.getFilePath(cacheItem.fileName)).exists());

									if (!shouldHaveFile)
									{
										activity.cacheService.setItemSaved(uri, false);
										recycler = true;
									}
								}
								else
								{
									// Not in saved folder, check if in download folder
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean shouldHaveFile = isWifi && (activity.cacheService != null)
																		 && (cacheItem.fileName != null)
																		 && (cacheItem.fileName.length() > 0)
																		 && (new File(
												activity.cacheService.getFilePath(cacheItem.fileName)).exists());

										if (shouldHaveFile)
										{
											activity.cacheService.setItemSaved(uri, true);
										}
										else
											activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

										recycler = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
			return new Boolean(recycler);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean recycler = (Boolean)result;

			// A cancelled task does not redraw, and the recycler view is checked since the
			// activity may have dropped it.
			if ((!isCancelled()) && recycler && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
