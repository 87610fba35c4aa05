/*
 * Shows a soundboard screen whose track list comes either from resource arrays built at once or
 * from a playlist manager service that loads, expands and saves it, and plays tracks through a
 * bound player service. The player service is bound in onStart through playerConnection; once
 * connected, the activity hands it the playlist and sends play, pause, stop, previous and next
 * actions to it as intents. State flows back through local broadcasts: playlist load and expand
 * results replace the playlist, and player broadcasts drive the seek bar and status text. The
 * receivers are registered in onStart and unregistered in onStop. Context-menu actions can set a
 * track as ringtone, notification or alarm sound after a write-settings and storage-permission
 * flow, and can share, fetch track info or manage cached downloads. Playback is stopped when the
 * user leaves the screen, but not when the activity is only being recreated for a rotation.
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
 * The activity listens to its transport buttons and to the list adapter's clicks and context-menu
 * requests. Besides the lifecycle callbacks, most work is started by those three listener entry
 * points.
 */
public class Audio137664 extends AndromoActivity
                   implements
                     View.OnClickListener,
                     PlaylistAdapter.ItemClickListener,
                     PlaylistAdapter.ContextMenuListener
{
	/**
	 * Playlist file handed to the playlist manager on every LOAD, SAVE and EXPAND request, so
	 * saved and expanded results land in the same file.
	 */
	private static final String LOCAL_PLAYLIST_FILENAME = "Audio137664_playlist.json";
	/**
	 * Per-activity cache file that cacheConnection merges into the shared cache and then deletes.
	 */
	private static final String CACHE_FILENAME          = "Audio137664_cache.dat";

	/**
	 * Shared cache selected on the cache service before the per-activity file is merged into it.
	 */
	private static final String PLAYLISTS_CACHE_FILENAME =  "audio_cache.dat";
	/**
	 * Preferences file that holds the REPEAT_MODE setting shared by getRepeatMode and
	 * setRepeatMode.
	 */
	private static final String PREFS_FILENAME           =  "com.lorvaza.sfxclashroyale.SoundBoardActivity";

	/**
	 * Codes 1 to 3 serve both as storage-permission request codes and as the soundType value that
	 * setSoundWithPermission stores in pendingPermissionRequest, so each must map to one
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE          = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_TONE = 2;
	private static final int PERMISSION_REQUEST_ALARM_TONE        = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it, so it has
	 * to differ from the three permission codes above.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS    = 50;

	private static boolean sAutoPlayEnabled = true;
	/**
	 * Shared helper that isParentReachable asks whether a parent screen can be reached.
	 */
	private static ParentChecker activityHelper = new ParentChecker();

	// Member variables
	private AudioService audioService;
	/**
	 * Created and registered in onStart, unregistered and nulled in onStop; the null check in
	 * onStart keeps it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between the cache service connecting and disconnecting.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Index of the default name used in share text when no track text is available; -1 means not
	 * yet looked up, and onCreate fills it.
	 */
	int defaultStationId = -1;
	private Playlist playlist;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader cacheJob;
	private String statusText;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	/**
	 * Sound type (1 to 3) waiting for a permission result; -1 means none. Set before each
	 * permission dialog and cleared once the request is answered or dropped.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index paired with pendingPermissionRequest; both must be set for onActivityResult to
	 * resume the flow.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int defaultTextColor = -536870913;
	private int defaultBackgroundColor = -536870913;
	/**
	 * True between onServiceConnected and either a disconnect or the unbind in onStop; playTrackAt
	 * and onStart bind only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService was already called so onStart and playTrackAt do not bind a second
	 * time before the connection callback arrives.
	 */
	private boolean serviceStarted = false;

	private boolean offerRingtone          = true;
	private boolean offerNotificationSound = true;
	private boolean offerAlarmSound        = true;
	private boolean offerShare             = false;
	private boolean showShareAction        = false;
	private boolean titleBlinkVisible      = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation seen in onCreate; onPause compares it with the current rotation to tell a rotation
	 * from the user leaving.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start once both playlist and service exist, taken from the AutoPlayTrack intent
	 * extra; reset to -1 after its single use.
	 */
	private int autoPlayTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Requests playing track 0 once the service connects or the list refreshes; an
	 * autoPlayTrackIndex of 0 or more wins over it.
	 */
	private boolean autoPlayFirstPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause, so onDestroy sees
	 * it during a recreation; onPause clears it for the next cycle.
	 */
	private boolean configChanging;
	/**
	 * Remembers that the refresh spinner should start once the options menu exists; kept across
	 * recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * instead of being built directly.
	 */
	private boolean playlistExpandable;
	private Toast toast = null;
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, saved and restored so a recreated dialog
	 * reopens at the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means a fetch is under way, which onCreate
	 * treats as a reason to reload with age 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, kept so the loading dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Last stream URL whose info request failed with code -1 or -3; volatile so a write made on
	 * another thread is seen here.
	 */
	volatile String lastErrorHtml;

	/**
	 * Ids for managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_LOADING = 3;

	/**
	 * Player service connection. On connect it reconciles the activity's playlist with the one the
	 * service already holds, then runs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the null check below covers the case
			// where that reference yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays the same playlist, the service's instance is
					// adopted so the list shows its current track; a different non-empty playlist
					// in the service is left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Take over the playlist the service is already using
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so it gets this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// An explicit autoplay index is used first and both autoplay flags are cleared, so
				// the autoplay runs once per request.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstPending = false;
					return;
				}
				if (autoPlayFirstPending) {
					playTrackAt(0);
					autoPlayFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is obtained the same way as the player service, and its shared
			// cache is selected before the per-activity cache is folded into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache(PLAYLISTS_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the cache job together with the connection.
			cacheJob = null;
		}
	};

	// Toggles the visibility of the current time display
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time label, so repeated ticks make it blink; nothing happens
			// before the label has been looked up.
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipped after being applied, so the next tick shows the opposite state.
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position; -1 means no position, which shows 0:00 while still
			// passing -1 to the seek bar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					// Reschedules itself every 1000 ms only while playing, so a pause or stop ends
					// the loop until something posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Maps a RingtoneManager type to its label for error toasts; callers pass only the three TYPE_
	 * constants, and anything else throws.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the device has a phone radio; devices
	 * reporting PHONE_TYPE_NONE get false, and the ringtone option is then hidden or refused.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static final String ANALYTICS_CATEGORY = "Soundboard";
	private static final String PLAY_ACTION = "Play";
	private static final String REFRESH_ACTION = "Refresh";

	/**
	 * Yields "soundboard_event"; the call sites discard the value.
	 */
	private static String analyticsEventName() {
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	// Builds the share text for a track: title, optional details and link
	private String buildTrackLabel(AudioItem item) {
		// A null item yields the listening_to text around an empty string. A titled item gets its
		// non-empty album, artist and year in parentheses, for example title Hit, album Arena,
		// artist Band and no year give "Hit (Arena, Band)".
		String what = "";
		if (item == null) {
			return getString(R.string.listening_to, what);
		}
		String itemTitle = item.title;
		if (itemTitle != null && itemTitle.length() > 0) {

			what = itemTitle;

			String itemAlbum = item.album;
			String itemArtist = item.artist;
			String itemYear = item.year;
			boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
			boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
			boolean hasYear = itemYear != null && itemYear.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				what += " (";
				if (hasAlbum) {
					what += itemAlbum;
					if (hasArtist) {
						what += ", " + itemArtist;
					}
					if (hasYear) {
						what += ", " + itemYear;
					}
				} else if (hasArtist) {
					what += itemArtist;
					if (hasYear) {
						what += ", " + itemYear;
					}
				} else if (hasYear) {
					what += itemYear;
				}
				what += ")";
			}
			// Shareable items also get their URI after a space, so the example would become "Hit
			// (Arena, Band) uri".
			if (item.isShareable()) {
				if (what.length() > 0) {
					what += " ";
				}
				what += item.uri;
			}
		} else {
			// Without a title, the text is the URI alone, with no details added, or empty when the
			// URI is empty too.
			itemTitle = item.uri;
			if (itemTitle != null && itemTitle.length() > 0) {
				what = item.uri;
			} else {
				what = "";
			}
		}

		return getString(R.string.listening_to, what);
	}

	/**
	 * Starts setting a track as a system sound. The pair is stored first because the permission
	 * result reports only the request code, which here is the soundType itself. Without storage
	 * permission, a rationale dialog or the request follows; with it, the sound is set at once.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex) {
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;

		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial the user is first asked to confirm; OK sends the request,
			// while Cancel or dismissal clears the pending pair so no stale request can resume
			// later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio137664.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			} else {
				// First request or denial without rationale: ask directly and let
				// onRequestPermissionsResult finish the job.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Permission already granted: codes 1, 2 and 3 map to ringtone, notification and
			// alarm, any other code does nothing, and the pending pair is cleared.
			switch (soundType) {
				case PERMISSION_REQUEST_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_TONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_TONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press or outside-tap dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, that the device has a phone; each failure
	 * shows its own toast. On success SetRingtoneService gets the item, folder and type, and
	 * reports back through RINGTONE_SET or ERROR broadcasts.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M the permission is granted at install, so only M and later ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if writing is now allowed, the stored
		// request is run again through setSoundWithPermission, which next checks storage
		// permission; otherwise the pending pair is dropped.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				boolean canWriteSettings = canWriteSettings();
				if(canWriteSettings) {
					if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pair and asks for confirmation before opening the system screen that grants
	 * write-settings for this package; its result arrives in onActivityResult under code 50.
	 */
	private void requestSettingsPermission(int soundType, int trackIndex) {
		pendingPermissionRequest = soundType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
						startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Moves the playlist cursor even without a service. Playback starts only when the adapter has
	 * an item at the index and the service is bound: the playlist is pushed to the service, then a
	 * play intent with TRACK_INDEX is sent.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			i.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
			startService(i);
			// Forces setTrackTitle to look the title view up again on its next use.
			trackTitleView = null;
			// startService alone would not reconnect, so the same intent is also bound if no
			// connection exists.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * @suppress
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		// Negative indexes from the adapter mean no row and are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		// The two calls' results are discarded; only the logEvent call below reports the play.
		analyticsEventName();getActivityTitleForAnalytics();

		Analytics.logEvent(ANALYTICS_CATEGORY, PLAY_ACTION, "Audio137664");
	}

	/**
	 * @suppress
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Builds a menu only for a valid index. The group id encodes the action (1 ringtone, 2
		// notification, 3 alarm, 4 share) and the item id carries the track index, which
		// onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (offerRingtone && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (offerNotificationSound) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (offerAlarmSound) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (offerShare) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * @suppress
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Publishes an empty playlist with the fixed id and current modes to the manager, then asks it
	 * to expand the track arrays and save the result to the playlist file. The outcome arrives as
	 * a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		// Expand the playlist
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio137664_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio137664/playlist_589630_617121_137664";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio137664_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137664_track_files);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137664_track_titles);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137664_track_descriptions);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137664_track_types);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILENAME);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, later only swaps its playlist, then restores the scroll
	 * position stored by saveListPosition.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio137664));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is this activity's private preferences, the same store saveListPosition
		// writes with mode 0.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			int index = p.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Pending autoplay runs only if the service is stopped, or paused on another playlist, so
		// it never interrupts or resumes this list's own paused playback. Both requests are
		// cleared even when skipped.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused()
								&& !sameAs)) {
					// OK to autoplay
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;

			} else if (autoPlayFirstPending) {
				boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused()
								&& !sameAs)) {
					// OK to autoplay
					playTrackAt(0);
				}
			}
			autoPlayFirstPending = false;
		}

	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF. valueOf throws on an
	 * unknown name, and only setRepeatMode writes the key, always with a constant's name().
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences p = getSharedPreferences(
				PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (p != null) {
			repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			} else if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Supplies the shuffle mode copied onto playlists built in onCreate and expandPlaylist and
	 * onto those the manager loads or expands.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist and persists it with a synchronous commit.
	 * The toast is reused so quick repeated taps replace its text instead of queueing; a null or
	 * empty description, as menu items pass, shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences p = getSharedPreferences(
				PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0) {
			if (description != null && description.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(description);
					toast.show();
				}
			}
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE intent is sent, so the service
	 * finds it when it handles the action.
	 */
	private void savePlaylist() {
		// Save the playlist
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.action.SAVE", null,
				this, Audio137664_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILENAME);
		Audio137664_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, as with an empty list or no fully visible
	 * row, becomes 0 so the restore scrolls to the top.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences p = getPreferences(0);
			if (p != null) {
				SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it sets the flag so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu item isn't there yet; start once the options menu is created
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start a spinner for finished
	 * work.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved playlist if it is no older than ageMillis. onCreate and
	 * onRestart pass 86400000 (24 × 60 × 60 × 1000 ms, one day), and onCreate passes 0 while track
	 * info was open. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an
	 * expand.
	 */
	private void loadPlaylistIfStale(long ageMillis) {
		Intent i = new Intent("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.action.LOAD", null,
				Audio137664.this, Audio137664_PlaylistManager.class);
		i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", LOCAL_PLAYLIST_FILENAME);
		i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(i);
	}

	/**
	 * True only when the bound service holds the same playlist as this screen; transport buttons
	 * and service broadcasts depend on it.
	 */
	private boolean isPlaylistActive() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					result = true;
				}
			}
		}
		return result;
	}

	// Track info for a stream is only requested when its URL differs from the last bad one
	private boolean isDifferentError(String url) {
		// A null URL gives false, so the loading dialog falls back to empty info.
		return url != null && !url.equals(lastErrorHtml);
	}

	/**
	 * Keeps the text in statusText for saved state and looks the view up lazily; onStop and
	 * playTrackAt clear the cached view so the next call finds it again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the file at the service's path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Returns without touching the service when the service's playlist differs from both the
		// activity's current one and the new one. Otherwise the new playlist gets the service's
		// playback position and, when needed, its current track.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing. Otherwise the playing item is looked up in the new playlist, first
					// as an item and then by URI; -1 leaves the new cursor unchanged.
					int currentTrackIndex = svcPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(svcPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem ts = audioService.getCurrentItem();
						if (ts != null) {
							currentTrackIndex = newPlaylist.indexOf(ts);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(ts.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * @suppress
	 */
	@Override
	public void onClick(View view) {
		// Handles the transport controls by view id; play, pause and stop act only through a bound
		// service.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// We're only handling the case of playing a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					// Start the player service
					Intent i = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Play starts at the playlist's current index, or 0 when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					i.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
					startService(i);
		
					analyticsEventName();getActivityTitleForAnalytics();

					Analytics.logEvent(ANALYTICS_CATEGORY, PLAY_ACTION, "Audio137664");

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// go to previous track
				if (isPlaylistActive()) {
					Intent i = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter ra = trackList.getAdapter();
					if (ra != null) {
						ra.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				// go to next track
				if (isPlaylistActive()) {
					Intent i = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter ra = trackList.getAdapter();
					if (ra != null) {
						ra.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, confirming each step with
				// a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String description = "";
				switch(repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						description = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, description);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						description = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, description);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						description = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, description);
						break;
				}
			}
		}
	}

	/**
	 * @suppress
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index from onCreateItemContextMenu, and -1 means another menu's
		// item. Groups 1 to 4 come from that menu, and 6 and 11 to 19 name further track actions.
		// Handled groups return true even when their offer flag is off.
		int order = item.getItemId();
		if (order == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logPlay = false;
		switch (item.getGroupId()) {
			// Write-settings access is checked first, and setSoundWithPermission then handles
			// storage permission.
			case 1:	// Set as ringtone
				if (offerRingtone) {
					if(canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, order);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, order);
					}
				}
				break;
			case 2:	// Set as notification sound
				if (offerNotificationSound) {
					if(canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_TONE, order);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_TONE, order);
					}
				}
				break;
			case 3:	// Set as alarm sound
				if (offerAlarmSound) {
					if(canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_ALARM_TONE, order);
					} else {
						requestSettingsPermission(PERMISSION_REQUEST_ALARM_TONE, order);
					}
				}
				break;
			// Sends the track label as plain text; a missing playlist or item shows a toast
			// instead.
			case 4:	// Share
				if (offerShare) {
					String whatListeningTo = "";
					Intent shareIntent = null;
					int errMsgId = 0;

					if (playlist != null) {
						AudioItem item1 = playlist.getItem(order);
						if (item1 != null) {
							whatListeningTo = buildTrackLabel(item1);
							if (whatListeningTo.length() == 0) {
								whatListeningTo = getString(R.string.listening_to,
										AppNames.getName(this, defaultStationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, whatListeningTo);
						} else {
							errMsgId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errMsgId = R.string.error_no_playlist;
					}
					if (errMsgId != 0) {
						Toast.makeText(this,
								errMsgId,
								Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Records the track and shows the loading dialog; onPrepareDialog starts the actual
			// fetch.
			case 6: // Track info
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(order);
					if (item1 != null) {
						item1.type.isLiveStream();
						pendingTrackItem = item1;
						showDialog(DIALOG_LOADING);
					}
				}
				break;
			// Builds a PLAY intent for the track, wrapped in a PendingIntent the cache service
			// fires after downloading. A fresh code from RequestCodes.next keeps it from matching
			// an earlier pending intent. The nested load intent lets the player reload this
			// playlist file.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(order);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						Playlist playlist1 = playlist;
						String title = item1.title;
						Intent i = new Intent(
								"com.lorvaza.sfxclashroyale.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", order);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
						if (playlist1 != null) {
							i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist1.id);
						}
						i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
								Audio137664_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							i.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
						}

						Intent intent = Audio137664_PlaylistManager.createLoadIntent(this, LOCAL_PLAYLIST_FILENAME);
						PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(),
								intent, 0);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
						pendingIntent = PendingIntent.getService(this, requestCode,
								i, 0);
						// Without a bound cache service, the same request is sent as a DOWNLOAD
						// intent with AUTOPLAY set.
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri,
										false,
										true,
										pendingIntent);
							} else {
								// Download the file
								Intent msgIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								msgIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
								msgIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
								msgIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(msgIntent);

							}
							logPlay = true;
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			// Queues a download without playing; live streams and non-cacheable items are skipped.
			case 12: // Download
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(order);
					if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item1.uri);
						} else {
							// Download the file
							Intent msgIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
							msgIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
							startService(msgIntent);
						}
					}
				}
				break;
			// Group 13 cancels the item's download through the cache service.
			case 13: // Delete file from device
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(order);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the track.
			case 14: // Play
			case 15: // Play
				playTrackAt(order);
				logPlay = true;
				break;
			// Pause and stop act only when this track is the current item of the playlist the
			// service plays.
			case 16: // Pause
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(order))) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(order))) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}
				break;
			// For the current track the player seeks to 0 and the cached progress resets; for
			// others only the cached progress resets, and that needs the cache service. Rows are
			// redrawn only if something was rewound.
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(order)) {
						// Rewind the track in the service/player
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							// Now, rewind the track in the cache
							audioCacheService.setItemProgress(playlist.getUri(order), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						// Rewind the track in the cache
						audioCacheService.setItemProgress(playlist.getUri(order), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter ra = trackList.getAdapter();
						if (ra != null) {
							ra.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: // Delete
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(order);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item1.uri);
						} else {
							Intent msgIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
							startService(msgIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Any play from the menu is logged once, after the switch.
		if (logPlay) {
			analyticsEventName();getActivityTitleForAnalytics();

			Analytics.logEvent(ANALYTICS_CATEGORY, PLAY_ACTION, "Audio137664");
		}
		return true;
	}

	/**
	 * @suppress
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list view and layout manager must exist before any path below calls
		// refreshTrackList.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio137664_activity_title);
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (defaultStationId == -1) {
			defaultStationId = AppNames.getDefaultIndex(this);
		}

		boolean trackInfoPending = false;
		// Restores track info, status text and menu flags saved by onSaveInstanceState; the key
		// names must match those written there.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, which counts as pending track
			// info.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			// The value read here is discarded.
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirstPending = false;
		// When the manager is idle, expandable lists are reloaded from the saved file and others
		// are built at once from the resource arrays. When it is busy, its broadcast will deliver
		// the playlist, so only the spinner is restarted.
		if (!Audio137664_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio137664_track_types,
					R.array.Audio137664_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				// While track info is involved, age 0 forces a fresh load.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				loadPlaylistIfStale(maxAge);
			} else {
				// Create a static playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio137664/playlist_589630_617121_137664";
				expander = expander.withResources(this,
						R.array.Audio137664_track_files,
						R.array.Audio137664_track_titles,
						R.array.Audio137664_track_descriptions,
						R.array.Audio137664_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}

		} else {
			// The PlaylistManager is working.
			if (savedInstanceState == null) {
				// On a fresh start the flags come from the arrays; after recreation the restored
				// values stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio137664_track_types, R.array.Audio137664_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio137664_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make the volume controls adjust the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout mAdViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Create an ad.
		AdManager.loadBanner(this, mAdViewLayout);

		// Recorded for onPause's rotation check.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * @suppress
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once and reused until removeDialog. The info view is kept in
		// trackInfoView so onPrepareDialog can fill it. Cancelling the loading dialog stops a
		// running task and removes the dialog, so the next showDialog builds a new one.
		ProgressDialog dialog = null;
		switch(id) {
			case DIALOG_TRACKINFO :
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_LOADING :
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				return dialog;

		}
		return super.onCreateDialog(id);
	}

	/**
	 * @suppress
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// With the share action shown, it is pinned to the toolbar; otherwise it is removed from
		// the menu.
		if (showShareAction) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a spinner deferred by
		// startRefreshAnimation starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout mAdViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Create an ad.
		AdManager.loadBanner(this, mAdViewLayout);
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onDestroy() {
		// Stop playback unless the activity is being recreated
		if (audioService != null && !configChanging) {
			// Playback stops on destroy unless the activity is being recreated.
			if (audioService.isPlaying()) {
				Intent i = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(i);
			}
		}

		// End any track info requests that may be waiting
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
			
		audioService = null;

		super.onDestroy();
	}

	/**
	 * @suppress
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles refresh, share, repeat and stop items; unhandled ids go to the superclass.
		int id;
		boolean refreshed = false;
		id = item.getItemId();
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			analyticsEventName();getActivityTitleForAnalytics();

			Analytics.logEvent(ANALYTICS_CATEGORY, REFRESH_ACTION, "Audio137664");

			refreshed = true;
		} else if (id == R.id.share) {
			String trackTitle = "";
			final String detailsLine;
			// Share text prefers the service's now-playing text, for example "Track A" becomes
			// listening_to("Track A"), followed by the URI of a shareable item. Without an active
			// service, the current playlist item is used; failing both, the default name.
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				// The no_track placeholder counts as no text.
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem ts = audioService.getCurrentItem();
				if (ts != null && ts.isShareable()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += ts.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem ts = playlist.getCurrentItem();
				trackTitle = buildTrackLabel(ts);
			}
			detailsLine = (trackTitle.length() == 0 ? getString(R.string.listening_to,
					AppNames.getName(this, defaultStationId)) : trackTitle);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, detailsLine);
			startActivity(intent);
			refreshed = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				refreshed = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				refreshed = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				refreshed = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			refreshed = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(i);
			}
			refreshed = true;
		}

		if (!refreshed) {
			if (super.onOptionsItemSelected(item)) {
				refreshed = true;
			}
		}
		return refreshed;
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onPause() {
		// Playback stops when pausing with unchanged rotation, as when the user leaves; a changed
		// rotation means recreation, and playback continues.
		super.onPause();

		if (audioService != null) {
			if (audioService.isPlaying()) {
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int currentRotation = display.getRotation();
					if (displayRotation == currentRotation) {
						Intent i = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(i);
					}
				}
			}
		}

		// Saving here lets refreshTrackList restore the scroll after recreation or reload.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog each time it is shown. Title falls back to track_has_no_title;
		// artist, album, year, status text and description each hide their heading, line and text
		// when empty.
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACKINFO :
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
							trackInfoTitle : 
							getString(R.string.track_has_no_title));
				}
				View vHeading;
				View vLine;
				vHeading = trackInfoView.findViewById(R.id.artist_heading);
				vLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				vHeading = trackInfoView.findViewById(R.id.album_heading);
				vLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				vHeading = trackInfoView.findViewById(R.id.year_heading);
				vLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				vLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				vHeading = trackInfoView.findViewById(R.id.description_heading);
				vLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vHeading != null) {
						vHeading.setVisibility(View.VISIBLE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restoring the scroll is posted so it runs after the new text has been
						// laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (vHeading != null) {
						vHeading.setVisibility(View.GONE);
					}
					if (vLine != null) {
						vLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
				break;
			case DIALOG_LOADING : 
				// Starts the fetch for the pending track. Live streams use StreamInfoTask2 unless
				// the URL failed before, in which case empty info is shown at once. Asset tracks
				// read their file descriptor, and other tracks use StreamInfoTask.
				final AudioItem ts = pendingTrackItem;
				if (ts != null) {
					if (ts.type.isLiveStream()) {
						// Only query the stream if the URL is different from the last one
						// that gave us a bad response.
						if (isDifferentError(ts.uri)) {
							pendingTrackItem = ts;
							StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
								@Override
								public void onTrackInfo(TrackInfo2 tmi) {
									Audio137664.this.onTrackInfoReady(ts, tmi);
								}

								@Override
								public void onError(String url, int errorCode) {
									// Only error codes -1 and -3 mark the URL, so other failures
									// are retried next time.
									if (errorCode == -1 || errorCode == -3) lastErrorHtml = url;
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							metadataTask = task;
							task.execute(new String[] {ts.uri});
						} else {
							onTrackInfoReady(ts, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = ts;
						TrackInfoListener callback = new TrackInfoListenerImpl(this, ts);
						if (ts.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
							try {
								String url = ts.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty folder prefixes the asset path, for example folder
								// sounds and URI a.mp3 open sounds/a.mp3.
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetTask.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException ioe) {
								// On a failed open the pending state is cleared and the dialog
								// removal is posted instead of done while the dialog is being
								// prepared.
								ioe.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_LOADING);
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							metadataTask = task;
							task.execute(new String[] {ts.uri});
						}
					}
				} else {
					// No pending item means there is nothing to fetch; the dismissal is posted,
					// and the exception for an unshown dialog is ignored.
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								try {
									dismissDialog(DIALOG_LOADING);
								} catch (IllegalArgumentException iae) {
									// The dialog is not being managed
								}
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * @suppress
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio item matching the stored repeat mode is checked.
		SubMenu sm;
		MenuItem mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sm = mi.getSubMenu();
			if (sm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int miId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF: miId = R.id.repeat_mode_off; break;
					case ONE_TRACK: miId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: miId = R.id.repeat_mode_all; break;
				}
				mi = sm.findItem(miId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @suppress
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound type stored by setSoundWithPermission; a grant sets the
		// sound for the pending track. The pending pair is cleared in every case, denial included.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION_TONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM_TONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed: an EXPANDED status triggers a fresh expand, a
		// SAVED status a load if older than a day.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio137664_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * @suppress
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Tells onDestroy() not to stop the audio service while the activity is recreated
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @suppress
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The info scroll is read from the live view only while the dialog shows; otherwise the
		// last known value is saved.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onStart() {
		// Binds the soundboard service unless a bind is already made or under way;
		// playerConnection then hands it the playlist.
		super.onStart();

		// Start the player service
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent i = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
					null,
					this,
					SoundboardService.class);
			i.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start with the local broadcast manager and removed
		// in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding.
		super.onStop();

		if (playlistExpandable && !Audio137664_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Resetting serviceStarted lets the next onStart bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped and looked up again when next needed.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 leaves the stored colour unchanged.
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
		}
	}

	/**
	 * @suppress
	 */
	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves the screen, unless a recreation is under way.
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent i = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
			startService(i);
		}
	}

	/**
	 * @suppress
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio137664_activity_title);
	}

	/**
	 * @suppress
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return(false);
	}

	/**
	 * @suppress
	 */
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	/**
	 * @suppress
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * @suppress
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * @suppress
	 */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether a parent screen can be reached.
		return(activityHelper.isReachable(this, "material"));
	}

	/**
	 * @suppress
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @suppress
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_CATEGORY;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results: loaded or expanded playlists replace the current one, a
	 * failed load triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist is replaced: the service counts as available when it
				// has no playlist or plays the old one.
				boolean serviceAvailable = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceAvailable = true;
				}

				// Carry the repeat and shuffle modes over to the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thisPlaylist = Audio137664_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					// The loaded playlist takes over the repeat and shuffle modes chosen so far.
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshTrackList();
					// The loaded playlist is written back through the manager right away.
					savePlaylist();

					if (serviceAvailable) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the playlist is expanded from the resources.
				expandPlaylist();
			} else if ("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceAvailable = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist))) {
					serviceAvailable = true;
				}

				// Carry the repeat and shuffle modes over to the expanded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thisPlaylist = Audio137664_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshTrackList();
					if (serviceAvailable) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

				}
				stopRefreshAnimation();
			} else if ("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.Audio137664.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; valueOf throws on an unknown
				// name.
				String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus result = PlaylistStatus.valueOf(statusName);
					switch (result) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							// Don't handle non-error statuses
					}
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean isActive = isPlaylistActive();
			if (!isActive) {
				return;
			}

			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter ra = trackList.getAdapter();
				if (ra != null) {
					ra.notifyDataSetChanged();
				}
				return;
			}
			// Moves the seek bar and time text to the position reported by the service, looking
			// the bar up on first use.
			if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// Player errors replace the status title text.
			if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads everything through it.
		 */
		Audio137664 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Brings each cached track's state in line with its file and the player. Saved flags
			// stay only when isWifi holds and the file exists. Downloaded items become saved under
			// the same condition, or reset to NONE. Queued items are re-queued when onWifi holds,
			// and play states of tracks the player is not on are set to STOPPED.
			Playlist hostPlaylist = host.playlist;
			boolean itemsChanged = false;
			if (hostPlaylist != null && host.audioCacheService != null) {
				boolean isWifi = NetworkState.isWifi();
				boolean onWifi = NetworkState.isConnected();
				if (host.audioService != null) {
					boolean playing = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem currentTrack = playing 
							? host.audioService.getCurrentItem() 
							: AudioItem.empty();
					int trackCount = host.playlist.size();
					itemsChanged = false;
					// The loop checks isCancelled on each step, so a cancel from onStop ends it
					// early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = host.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean trackIsCurrent = track.isSameAs(currentTrack);
							if (host.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (!(isWifi && host.cachedFileExists(cacheItem.fileName))) {
										host.audioCacheService.setItemSaved(uri, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && host.cachedFileExists(cacheItem.fileName)) {
										host.audioCacheService.setItemSaved(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										host.audioCacheService.queueDownload(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playing || !trackIsCurrent)) {
									// It's not playing, so we can stop it
									host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
							// The track the player is on gets STREAMING, PLAYING or PAUSED from
							// the service; a player neither playing nor paused leaves its state
							// alone.
							if (playing && trackIsCurrent) {
								CacheItem.CacheState playerState;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										playerState = CacheItem.CacheState.STREAMING;
									} else {
										playerState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!host.audioService.isPaused()) {
										continue;
									}
									playerState = CacheItem.CacheState.PAUSED;
								}
								host.audioCacheService.setItemStatus(uri, playerState);
								itemsChanged = true;
							}
						}
					}
				} else {
					// Without a player service, only the saved and downloaded states are
					// reconciled.
					int trackCount = host.playlist.size();
					itemsChanged = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = host.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (host.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (isWifi && host.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									host.audioCacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isWifi && host.cachedFileExists(cacheItem.fileName)) {
										host.audioCacheService.setItemSaved(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			
			// True when any cache state changed, telling onPostExecute to redraw.
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only for a finished, uncancelled run that changed something.
			Boolean value = (Boolean) result;
			if (!isCancelled() && value && host.trackList != null) {
				RecyclerView.Adapter ra = host.trackList.getAdapter();
				if (ra != null) {
					ra.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Clears the pending fetch first so a later prepare does not start it again. The dialog work
	 * is posted to the handler created with the activity, because the callback's thread is not
	 * known here.
	 */
	private void onTrackInfoReady(final AudioItem ts, final TrackInfo2 tmi) {
		pendingTrackItem = null;
		metadataTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(Audio137664.DIALOG_LOADING);
					// Empty info is recognised by identity with the shared empty instance, and
					// then only the track title and an empty status are shown.
					if (tmi != null && tmi != TrackInfo2.empty()) {
						String eol = System.getProperty("line.separator");
						if (tmi.getSongTitle().length() > 0) {
							// A song title is appended after a blank line, for example track Radio
							// and song Song give "Radio", an empty line, then "Song".
							trackInfoTitle = ts.title + eol + eol + tmi.getSongTitle();
						} else {
							trackInfoTitle = ts.title;
						}
						// A non-zero status selects the online label, followed by listener counts
						// and bitrate, one per line.
						String shoutcast = getString(
								tmi.status != 0 ? R.string.metadata_status_online  : R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners, tmi.currentListeners, tmi.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners, tmi.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners, tmi.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, tmi.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = ts.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared and the description comes from the track,
					// so those sections are hidden when the dialog is prepared.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ts.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio137664.DIALOG_TRACKINFO);
					// The value returned here is discarded.
					isDifferentError(ts.uri);
				}
			});
		}
	}

}  // public class Audio137664 extends AndromoActivity
