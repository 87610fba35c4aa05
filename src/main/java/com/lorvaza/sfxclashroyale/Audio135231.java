/*
 * Shows one playlist of sound tracks in a RecyclerView and plays them through a bound audio
 * service; a track can also be set as ringtone, notification or alarm sound, shared, downloaded to
 * the cache or inspected in a track-info dialog. onCreate either builds the playlist straight from
 * four resource arrays or asks the playlist manager service to load a saved JSON copy. The manager
 * answers with local broadcasts that PlaylistManagerReceiver handles: it swaps in the new
 * playlist, hands it to the service and rebinds the adapter. onStart binds the service and
 * registers three receivers, and onStop unbinds, unregisters them and saves the playlist. Setting
 * a sound runs a chain of write-settings and storage-permission checks, with pendingRequestCode
 * and pendingRingtoneType carrying the request across dialogs and result callbacks.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Soundboard screen that lists and plays the tracks of one playlist.
 */
public class Audio135231 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean isEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; only isParentReachable
	 * queries it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with AppNames.getDefaultIndex,
	 * and the share actions use it to name the app when no track label is available.
	 */
	int stationId = -1;
	/**
	 * Set when audioConnection reports the binding and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Filled only by cacheConnection. Each cache action falls back to starting AudioCacheService
	 * with an intent while this is null.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	/**
	 * serviceConnected and serviceBindRequested together keep onStart from binding twice; onStop
	 * resets both, but only when the connection had been made.
	 */
	private boolean serviceConnected = false;
	private boolean cacheBound;
	private boolean serviceBindRequested = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, during a
	 * configuration change. onDestroy and onUserLeaveHint stop playback only while it is false.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation captured in onCreate. onPause compares it with the current rotation to
	 * decide whether to stop playback.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by either onServiceConnected or refreshAdapter, whichever finds both playlist and
	 * service ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit track is set, the first ready point plays track 0. onCreate resets
	 * it to false.
	 */
	private boolean autoPlayPending;
	private View trackInfoView;
	/**
	 * These track-info fields hold the text of the track-info dialog. They are written into and
	 * read back from the instance state, so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream uri by isNewHtml. When the two are equal, the stream lookup is
	 * skipped and the dialog opens with empty info. Saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it. onPrepareDialog fills the dialog only while it is true, and onCreate loads the
	 * saved playlist with a max age of 0 when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list on screen. It stays null until it is built from resources or delivered by the
	 * playlist manager, and load or expand broadcasts replace the whole object.
	 */
	private Playlist playlist;
	// behavioral flags
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * While false, the context menu has no share entry and MENU_GROUP_SHARE selections are
	 * ignored.
	 */
	private boolean shareEnabled = false;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareAction = false;
	/**
	 * Updated only by onToolbarSwatchReady, and only with window colors other than -1.
	 */
	private int toolbarColor;
	private int defaultWindowColor = -536870913;
	private int defaultActionBarColor = -536870913;
	/**
	 * Toggled by the blink timer on every tick, so the time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it posts to the thread that built the activity.
	 * showTrackInfo and the asset-failure path use it to move dialog and toast work onto that
	 * thread.
	 */
	private final Handler handler = new Handler();
	private PlaylistLoader loadTask;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	// the refresh item of the options menu, animated while the playlist is expanding
	private MenuItem refreshMenuItem;
	// whether or not the options menu needs a refresh item
	private boolean needRefreshAction;
	// whether or not to start the refresh progress once the refresh item exists
	private boolean progressStarted;
	/**
	 * Computed from the track type and file resource arrays. When true, the playlist is loaded and
	 * saved through the manager service, saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Whether or not the user can reach the parent activities via Up navigation
	 *
	 * @return true if app navigation is 'material', false otherwise
	 */
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether Up navigation can reach a parent under the "material"
		// navigation style.
		return Audio135231.parentChecker.isReachable(Audio135231.this, "material");
	}

	/**
	 * Whether this activity is a "detail" page reachable from within the app.
	 *
	 * @return false, this is not a detail activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int actionBarColor) {
		// A window color of -1 is treated as "no color" and keeps the previous value; the action
		// bar color is not used.
		if (windowColor != -1) {
			toolbarColor = windowColor;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets a display label for sharing a specific audio item.
	 *
	 * @param item the audio item to get the label for
	 *
	 * @return the label
	 */
	private String buildTrackLabel(AudioItem item) {
		// This local shadows the trackTitle field, so building a share label never changes the
		// track-info dialog text.
		String trackTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one of artist, album or year is
				// non-empty. For example, title "Boom", artist "A" and year "2020" give "Boom (A,
				// 2020)", while title "Boom" with only album "X" gives "Boom (X)".
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = title + " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}

						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackTitle += album;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						} else {
							if (hasYear) {
								trackTitle += year;
							}
						}
					}

					trackTitle += ")";
				} else {
					trackTitle = title;
				}

				// Remote items get their uri appended after a space, so the shared text points to
				// the stream as well as naming it.
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

			} else {
				// With no title, the uri alone is the label. A null item, or one with neither
				// title nor uri, leaves the label empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}

		// Even an empty label is passed through the listening_to format string before it is
		// returned.
		return getString(R.string.listening_to, trackTitle);
	}


	/**
	 * An implementation of ServiceConnection that is used to bind to the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance; the cast assumes the bound
			// service returns a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceConnected = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds no tracks yet, it takes this activity's playlist with
				// player type 1 and auto-play off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// if the service has no playlist yet, just start it with
					// the playlist we calculated from the resources
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// if the playlist is the same one we calculated from resources, use
					// the service's version
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending auto-play that arrived before binding completed is run here. Both
				// flags are cleared so refreshAdapter cannot start the same track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Selects the shared cache file, then asks the service to merge this activity's own
			// cache file into it and delete that file.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio135231_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The load task is dropped together with the cache connection.
			loadTask = null;
		}
	};

	/**
	 * Flips visibility of the current time display.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					// currentTimeView is looked up lazily elsewhere and may not exist yet, so a
					// tick with no view does nothing and does not flip the flag.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Updates the UI once a second to show the current progress of the player.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Returning without rescheduling ends the update loop until it is posted again.
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			// -1 means the service has no position. The seek bar then gets -1 and the label shows
			// "0:00".
			if (position != -1) {
				seekBar.setProgress(position);

				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}

				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(position));
				}
			} else {
				seekBar.setProgress(position);

				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}

				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}

			// The runnable reschedules itself through the seek bar every 1000 ms only while
			// playing, so the loop stops on its own when playback ends.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	/**
	 * ringtoneType actually carries the track position from the context menu; the RingtoneManager
	 * type is derived from requestCode. Both are stored as pending so the permission callback can
	 * finish the job.
	 */
	private void requestSaveAccess(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, a confirm dialog comes first. OK requests the
			// permission with the stored code, and cancel or the negative button clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio135231.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// already have permission

			switch (requestCode) {
				// With permission already granted, the request code maps directly to the sound
				// type: 1 to ringtone, 2 to notification, 3 to alarm.
				case REQUEST_CODE_WRITE_RINGTONE: {
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_WRITE_NOTIFICATION: {
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_WRITE_ALARM: {
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			// Pending values are cleared once the request has been handled synchronously, so later
			// callbacks do not replay it.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The manager service loads the JSON file and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the receiver answers the latter with expandPlaylist. Callers pass
	 * 86,400,000 ms (1000*60*60*24) or 0 as the max age.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.LOAD", null, this, Audio135231_PlaylistManager.class);
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135231_playlist.json");
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Clearing the task and item first means a later onSaveInstanceState no longer records an
	 * in-flight lookup. The dialog work is posted to the handler because listeners may call this
	 * off the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							// Info counts as missing when it is null or the very
							// TrackInfo2.empty() instance (an identity comparison); the dialog
							// then shows only the item title and no listener block.
							if (info != null && info != TrackInfo2.empty()) {
								String lineBreak = System.getProperty("line.separator");

								// A non-empty song title from the stream goes under the item
								// title, separated by two line breaks.
								if (info.getSongTitle().length() > 0) {
									trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
								} else {
									trackTitle = item.title;
								}

								// Any non-zero status is reported as online.
								String connectionStatus = getString(
										info.status != 0 ?
												R.string.metadata_status_online :
												R.string.metadata_status_offline
								);

								// Builds the listener block one line per value: status, current
								// and unique listeners, peak, max and bitrate, joined with the
								// platform line separator.
								trackShoutcast = connectionStatus + lineBreak +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
										lineBreak +
										getString(R.string.metadata_peak_listeners, info.peakListeners) +
										lineBreak +
										getString(R.string.metadata_max_listeners, info.maxListeners) +
										lineBreak +
										getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackTitle = item.title;
								trackShoutcast = "";
							}
							// Artist, album and year are blanked so values from an earlier dialog
							// are not shown again; the scroll offset resets to the top.
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;

							showDialog(DIALOG_TRACK_INFO);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	private static String getEventName() {
		// Evaluates to "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Applies the mode to the service, the local playlist and the shared preferences file, in that
	 * order, then optionally shows the prompt.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(Audio135231.PREFERENCES, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio135231.PREFS_REPEAT_MODE, mode.name());

				// commit writes synchronously, so getRepeatMode sees the new value immediately
				// afterwards.
				editor.commit();
			}
		}

		if (prompt != null && prompt.length() > 0) {
			if (prompt != null && prompt.length() > 0) {
				// One Toast is created lazily and reused, so quick repeated taps replace its text
				// instead of queueing new toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(prompt);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows a confirmation dialog
	 * @param title message of the dialog
	 * @param listener listener for the button clicks
	 * @param cancelListener listener for the dialog cancelation
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A null uri is never new; any other uri is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private void setStatusText(String status) {
		// Stored in the field so onSaveInstanceState can keep it; the view is looked up lazily
		// because playTrack and onStop null it.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Whether the user has allowed the app to write to settings. This only
	 * has meaning on Android 6.0 (API 23)/ Marshmallow and above. On older
	 * devices, this setting is not used, and will always return true.
	 *
	 * @return whether the app can write settings
	 */
	private boolean canWriteSettings() {
		// From API 23 the app needs the user's explicit write-settings grant before it can change
		// system sounds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * The positive button opens the system write-settings screen for this package. Its result
	 * arrives in onActivityResult with code 50, which continues to the storage permission using
	 * the pending values.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * The playlist's current index moves first, but the item is taken from the adapter, so nothing
	 * is played while there is no adapter. The play request goes out as a service intent carrying
	 * the index.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, index);
				startService(intent);
				// Dropping the cached title view makes the next status update look it up again.
				trackTitleView = null;

				// If the connection is not yet up, the same play intent is also used to bind, so
				// onServiceConnected will fire.
				if (!serviceConnected) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Sets the track at the specified index as a ringtone, notification or alarm sound.
	 *
	 * @param index index of the track
	 * @param type the RingtoneManager type of the sound
	 */
	private void setAsSound(int index, int type) {
		// Checked in order: external storage mounted, playlist present, index valid, not a live
		// stream, and for ringtones a phone radio. Each failure shows its own toast; otherwise
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private String getTypeLabel(int type) {
		int typeLabel;

		// Only the three RingtoneManager types used by setAsSound have labels; any other value
		// throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeLabel = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeLabel = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeLabel = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(typeLabel);
	}

	/**
	 * Starts expanding the playlist from the resources.
	 */
	private void expandPlaylist() {
		// Starts expansion from resources: an empty playlist shell with the fixed id and current
		// modes is built and published through the manager's static holder, and the resource array
		// ids are then sent with a request to save after expanding.
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio135231_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio135231/playlist_589630_617121_135231";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		// The shell is published before the service intent is sent.
		Audio135231_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135231_track_files);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135231_track_titles);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135231_track_descriptions);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135231_track_types);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135231_playlist.json");
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshProgress();
	}

	/**
	 * Refreshes the data displayed in the adapter. The adapter can be null, in
	 * which case it is created if one is needed.
	 *
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as item-click and context-menu
			// listener; later calls only swap the playlist in.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio135231));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the row saved by saveScrollPosition from the per-activity preferences,
		// defaulting to row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt(Audio135231.PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit auto-play track takes priority over the pending flag. Playback starts
			// only if the service is stopped, or paused on a different playlist, so a paused track
			// of this same list is not restarted. Either way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(Audio135231.PREFERENCES, 0);
		if (prefs != null) {
			// The stored enum name is parsed with valueOf, defaulting to OFF; a stored name that
			// matches no constant makes valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
			);
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}


	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * selected track where the playlists match.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Callers pass the object just assigned to playlist, so the matches check below compares
		// the service's list with the new one. If the service holds an unrelated playlist, the
		// method returns and the service keeps it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// try to reconstruct the selected position
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							servicePosition = newPlaylist.indexOf(nowPlayingItem);
							if (servicePosition == -1) {
								servicePosition = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							servicePosition = -1;
						}
					}

					// An index that was not found (-1) or is out of range is not applied, and the
					// new list keeps its own current index.
					if (newPlaylist.isValidIndex(servicePosition)) {
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}

				// The service's playback position is copied so the handed-over list resumes at the
				// same point.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio135231");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group id;
		// onContextItemSelected decodes them the same way.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and a phone radio, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if the grant was given, the pending request
		// continues to the storage permission step; otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestSaveAccess(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play sends the playlist's current index, or 0 without a playlist, with player type 1.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 1);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio135231");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local selection moves and the list is redrawn, and nothing starts
			// playing.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// and shows a matching toast.
			switch (getRepeatMode()) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * The activity receives this when a context menu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position stored by onCreateItemContextMenu; -1 means the item did
		// not come from that menu.
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case MENU_GROUP_INFO: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						// Only the item is stored here. onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads trackInfoItem and starts the lookup
						// task.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_GROUP_SET_RINGTONE: {
				if (ringtoneEnabled) {
					// Writable settings lead straight to the storage check; otherwise the
					// write-settings screen is requested first, and onActivityResult resumes the
					// chain.
					if (canWriteSettings()) {
						requestSaveAccess(REQUEST_CODE_WRITE_RINGTONE, position);
					} else {
						requestWriteSettings(REQUEST_CODE_WRITE_RINGTONE, position);
					}
				}
				break;
			}
			case MENU_GROUP_SET_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSaveAccess(REQUEST_CODE_WRITE_NOTIFICATION, position);
					} else {
						requestWriteSettings(REQUEST_CODE_WRITE_NOTIFICATION, position);
					}
				}
				break;
			}
			case MENU_GROUP_SET_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSaveAccess(REQUEST_CODE_WRITE_ALARM, position);
					} else {
						requestWriteSettings(REQUEST_CODE_WRITE_ALARM, position);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String trackTitle = buildTrackLabel(item);
							// Falls back to "listening to" plus the app's name when the track gave
							// no label.
							if (trackTitle.length() == 0) {
								trackTitle = getString(
										R.string.listening_to,
										AppNames.getName(Audio135231.this, Audio135231.this.stationId)
								);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded. After the download, the cache
					// service is handed a PendingIntent that starts AudioService playing this row,
					// with the playlist id, manager prefix and title attached.
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next();
						// PendingIntents with the same component, action and request code would
						// otherwise be treated as the same one.
						int requestCode = RequestCodes.next();

						Playlist activity = playlist;
						String expectedFileName = item.title;
						Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);

						if (activity != null) {
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", activity.id);
						}

						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135231_PlaylistManager.getActionPrefix());

						if (expectedFileName != null && !expectedFileName.isEmpty()) {
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", expectedFileName);
						}

						// A second PendingIntent lets the audio service ask the manager to reload
						// the saved playlist file.
						Intent intent = Audio135231_PlaylistManager.createLoadIntent(this, "Audio135231_playlist.json");
						playIntent.putExtra(
								"com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), intent, 0)
						);

						PendingIntent autoplayPendingIntent = PendingIntent.getService(
								this,
								requestCode,
								playIntent,
								0
						);

						if (autoplayPendingIntent == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						} else {
							// With a bound cache service the download is started directly;
							// otherwise an ACTION_CACHE_DOWNLOAD intent with autoplay set carries
							// the same request.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, autoplayPendingIntent);
							} else {
								intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, item.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio135231");
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Plain download: queued on the bound service, or sent as an intent with
						// autoplay false.
						if (cacheService != null) {
							cacheService.queueDownload(item.uri);
						} else {
							Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case MENU_GROUP_PLAY_LOCAL:
			case MENU_GROUP_PLAY_STREAM: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio135231");
				break;
			}
			case MENU_GROUP_PAUSE: {
				// Pause and stop apply only when the service plays this playlist and the row is
				// its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_RESTART: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					// For the current track, playback seeks to 0 and the cached progress is reset.
					// For other rows only the cached progress is reset, which needs a bound cache
					// service. The list is redrawn only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE_FILE: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// Deletes the cached copy through the bound service, or through a DELETE
						// intent when unbound.
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every recognized group reports the event as handled, even when its preconditions failed
		// and nothing happened.
		return true;
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION (for example, an empty list or a row taller than the screen) is stored
			// as 0, so refreshAdapter scrolls to the top.
			int firstSelectedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstSelectedPosition == RecyclerView.NO_POSITION) {
				firstSelectedPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(Audio135231.PREFS_LIST_INDEX, firstSelectedPosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The current playlist is published through the manager's static holder, then the manager is
	 * asked to write it to the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.SAVE", null, this, Audio135231_PlaylistManager.class);
		saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135231_playlist.json");
		Audio135231_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private boolean isPlaylistActive() {
		// True only when this activity's list is the one the service is playing; receivers and
		// transport buttons use it to decide whether the service's state is relevant here.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio135231_activity_title);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
		// Wi-Fi-only device, disables ringtone features.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshProgress() {
		// If the menu item does not exist yet, progressStarted records the request, and
		// onCreateOptionsMenu calls this again once it finds the item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	private void stopRefreshProgress() {
		// Clears progressStarted even without a menu item, so a recreated menu will not show the
		// spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStarted = false;
	}

	/**
	 * -1 in either field means no sound request is in progress. Both are set together and cleared
	 * together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private Toast toast = null;


	/**
	 * Brings the cache states of the playlist items in line with the saved
	 * files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground dereferences it without a null check.
		 */
		Audio135231 activity;

		@Override
		protected final Boolean doInBackground(Void... param) {
			boolean playlistChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// A file counts as present only when useExternal is true, the cache entry has a
				// file name, and that path exists.
				boolean useExternal = NetworkState.isWifi();
				// This flag holds NetworkState.isConnected(), whatever its name says.
				boolean onCellularNetwork = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the service, every row is compared against an empty
					// placeholder item instead of the service's track.
					AudioItem nowPlayingItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fileName = item.uri;
						boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

						// if the cache is tracking this item...
						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

							// Saved entries whose file is not found are unmarked. Downloaded but
							// unsaved entries are marked saved when their file is found and reset
							// to NONE when it is not.
							if (cacheItem.saved) {
								// item is saved
								boolean wasValid = (useExternal && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (!wasValid) {
									// saved file is gone
									activity.cacheService.setItemSaved(fileName, false);
									playlistChanged = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean saved = (useExternal && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
									if (saved) {
										activity.cacheService.setItemSaved(fileName, true);
									} else {
										activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}

							CacheItem.CacheState itemStatus = cacheItem.state;

							// Queued entries are queued again when the connection flag is set.
							// Entries still marked PLAYING or STREAMING that are not the service's
							// current track are set to STOPPED.
							if (onCellularNetwork && itemStatus == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (!item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
							} else if (
									(itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) &&
											(!isActivePlaylist || !isNowPlayingItem)
									) {
								// marked as playing, but it isn't the item in the player
								activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
								playlistChanged = true;
							}
						}

						// also, item is loaded into player
						if (isActivePlaylist && isNowPlayingItem) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setItemStatus(
										fileName,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
								);
								playlistChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run; play-state flags
					// are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String fileName = item.uri;

						// if the cache is tracking this item...
						if (activity.cacheService.hasItem(fileName)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);

							boolean changed = false;

							if (cacheItem.saved) {
								// item is saved
								boolean wasValid = (useExternal && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
								if (!wasValid) {
									// saved file is gone
									activity.cacheService.setItemSaved(fileName, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean saved = (useExternal && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
									if (saved) {
										activity.cacheService.setItemSaved(fileName, true);
									} else {
										activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							if (changed) {
								playlistChanged = true;
							}
						}
					}
				}
			}

			return playlistChanged;
		}

		@Override
		protected final void onPostExecute(Boolean playlistChanged) {
			// The list is redrawn only for an uncancelled pass that changed an entry, and only
			// while the recycler view exists.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio135231_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows are given a fixed size so adapter changes do not trigger a relayout of the
		// RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppNames.getDefaultIndex(this);
		}


		boolean restoringTrackInfo = false;

		// A saved in-flight lookup counts as restoring track info just like an open dialog does;
		// either one makes the saved playlist load with a max age of 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			// Refresh and expansion flags come from the saved state, so a recreated menu can show
			// the spinner again.
			progressStarted = savedInstanceState.getBoolean(KEY_PROGRESS_STARTED);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play track is read from the intent every time the activity is created; it
			// is consumed later, once both playlist and service are ready.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayPending = false;

		// When the manager is idle: an expandable playlist is loaded from the saved file with a
		// max age of one day (86,400,000 ms), or 0 while track info is shown or being restored. A
		// non-expandable playlist is built at once from the four resource arrays and displayed.
		if (!Audio135231_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio135231_track_types,
					R.array.Audio135231_track_files
			);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? (1000 * 60 * 60 * 24) : 0);
			} else {
				// no playlist to expand: load from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio135231/playlist_589630_617121_135231";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(
						this,
						R.array.Audio135231_track_files,
						R.array.Audio135231_track_titles,
						R.array.Audio135231_track_descriptions,
						R.array.Audio135231_track_types
				);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = this.getClass().getName();

				playlist = resourceExpander.build();

				refreshAdapter();
			}
		} else {
			// When the manager is already busy, the expandable flag is computed only on a fresh
			// start because saved state already carries it, and the spinner is shown if an
			// expansion is running.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(
						this,
						R.array.Audio135231_track_types,
						R.array.Audio135231_track_files
				);

				needRefreshAction = playlistIsExpandable;
			}

			if (Audio135231_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The starting rotation is kept for the comparison in onPause.
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(
								R.string.track_info_dialog_title
						).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and forgets the item,
				// so the dialog is not reopened after recreation.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;

									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);
				return progressDialog;
			}
			default: {
				// perhaps a super-class can handle showing this dialog
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item appears as an action only when showShareAction is set; otherwise it is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner request that arrived
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				startRefreshProgress();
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

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Playback stops when the activity is destroyed, unless the instance is being retained
		// across a configuration change.
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The activity receives this when an Options Menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_off: {
				// The repeat options take effect only when a playlist exists; otherwise the base
				// class gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshAdapter can restore it
				// after the expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio135231");

				handled = true;
				break;
			}
			case R.id.share: {
				String trackTitle = "";

				// if the player has something loaded, then share what's playing
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += nowPlayingItem.uri;
					}
				} else {
					// otherwise share what's selected in the list
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackTitle = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if (trackTitle.length() == 0) {
					trackTitle = getString(R.string.listening_to, AppNames.getName(Audio135231.this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		// Items not handled here, including both shuffle entries, go on to the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
		}

		return handled;
	}


	@Override
	protected void onPause() {
		super.onPause();

		// A playing track is stopped when the activity pauses with the same rotation it started
		// with; after a rotation, playback continues into the recreated activity.
		if (audioService != null) {
			if (audioService.isPlaying()) {
				Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int currentRotation = display.getRotation();
					if (initialRotation == currentRotation) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}

		saveScrollPosition();

		// Cleared here so that a later onDestroy or onUserLeaveHint without a configuration change
		// does stop playback.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView == null) {
					return;
				}

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title string instead.
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, listener block, description) shows its
				// heading, rule and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out; scrolling
							// at once would be limited to the old content height.
							scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = this.trackInfoItem;
				if (item != null) {
					// Live streams with a uri other than lastBadHtml get a stream lookup;
					// otherwise the dialog opens immediately with empty info. Assets are read from
					// the APK through a file descriptor, and any other item goes through
					// StreamInfoTask.
					boolean isStream = item.type.isLiveStream();

					if (isStream) {
						if (isNewHtml(item.uri)) {
							this.trackInfoItem = item;
							DownloadTrackListener listener = new DownloadTrackListener(this, item);

							StreamInfoTask2 task = new StreamInfoTask2(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						this.trackInfoItem = item;
						ShowTrackInfoListener listener = new ShowTrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String trackFileName = item.uri;
								String parentPath = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder joined with the uri, or
								// the uri alone when there is no folder. For example, folder
								// "sounds" and uri "a.mp3" give "sounds/a.mp3".
								String assetPath = parentPath != null && !"".equals(parentPath) ?
										parentPath + "/" + trackFileName :
										trackFileName;

								task.execute(
										new AssetFileDescriptor[]{
												this.getAssets().openFd(assetPath)
										}
								);
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup is cleared and, on the
								// handler, the progress dialog is removed, a toast is shown and
								// the uri is put in the status text.
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(
											new Runnable() {
												@Override
												public final void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													Toast.makeText(
															Audio135231.this,
															R.string.audio_file_not_found,
															Toast.LENGTH_SHORT
													).show();
													setStatusText(item.uri);
												}
											}
									);
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to look up, the progress dialog is removed on the handler; this
					// happens, for example, after recreation when nothing was in flight.
					if (handler != null) {
						handler.post(
							new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						);
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// The submenu entry matching the stored repeat mode is checked; an unexpected mode
				// checks "off".
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;

				// default menu item and title
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						itemId = R.id.repeat_mode_off;
					}
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_RINGTONE: {
				// Only the first result is checked. pendingRingtoneType holds the track position
				// recorded by requestSaveAccess.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case REQUEST_CODE_WRITE_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case REQUEST_CODE_WRITE_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared for every request code, including ones passed to the base
		// class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// and a SAVED status reloads the file with a max age of one day. Other statuses leave the
		// current list in place.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio135231_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// the playlist has been saved: read it back from disk
					startPlaylistLoad(1000 * 60 * 60 * 24);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destruction as a configuration change, so onDestroy keeps playing.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An in-flight lookup item is saved so onCreate can treat the lookup as being restored.
		if (trackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);


		outState.putBoolean(KEY_PROGRESS_STARTED, progressStarted);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds only once per start. The START intent to SoundboardService asks for player type 1,
		// and onServiceConnected finishes the setup.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);

			// Tell the service what type of player we want
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 1);

			bindService(
					serviceIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		// Each receiver is registered only if its field is null; onStop unregisters and nulls
		// them, so the next onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding.
		if (playlistIsExpandable) {
			if (!Audio135231_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both bind flags, so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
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

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
		// Playback stops when the user leaves the screen, for example with the Home key, unless a
		// configuration change is retaining the instance.
		if (audioService != null) {
			if (!retainingInstance) {
				if (audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
	}

	/**
	 * Extras read from the intent that launched this activity.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Extras and actions shared with the audio and cache services; both sides must use the same
	 * strings.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.lorvaza.sfxclashroyale.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.lorvaza.sfxclashroyale.extra.AUTOPLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD";

	/**
	 * Local broadcasts received from the audio service, the ringtone service and the playlist
	 * manager, as registered in onStart.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.broadcast.ERROR";

	private static final String BROADCAST_RINGTONE_SET = "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys under which onSaveInstanceState stores the dialog, refresh and status state that
	 * onCreate reads back.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PROGRESS_STARTED = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * These codes name both the permission request and the sound type it will set;
	 * onRequestPermissionsResult and requestSaveAccess switch on them.
	 */
	private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_ALARM = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Legacy managed-dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Used as context-menu group ids, while the item id carries the row position.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_LOCAL = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * The repeat mode lives in this named preferences file; the list index is kept in the
	 * per-activity preferences from getPreferences.
	 */
	private static final String PREFERENCES = "com.lorvaza.sfxclashroyale.SoundBoardActivity";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_LIST_INDEX = "listIndex";


	// broadcast receivers
	/**
	 * A BroadcastReceiver that handles broadcasts from the service that are related to media
	 * player playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another screen's playback does not update this list.
			if (!isPlaylistActive()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// A state change redraws every row so play and pause indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar == null) {
					// The seek bar and time label are looked up lazily, since onStop nulls the
					// seek bar.
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}

					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// nothing to update
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// nothing to update
			} else if (BROADCAST_ERROR.equals(action)) {
				String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (status != null) {
					// A service error message replaces the track title text.
					setStatusText(status);
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver for broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Decided before the playlist is replaced, so the service keeps or adopts the list
				// only if it had none or already played the old one.
				boolean autoPlayAfterUpdate = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						autoPlayAfterUpdate = true;
					}
				}

				// The user's modes are read before the swap, so the loaded playlist cannot
				// override them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio135231_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// keep the user's repeat/shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service gets the new list first, keeping its selection where possible;
					// the adapter is refreshed after that, which may also start a pending
					// auto-play.
					applyPlaylistToService(playlist);

					refreshAdapter();

					// write out the new playlist to disk
					savePlaylist();

					if (autoPlayAfterUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved copy could be loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// Same swap as after loading, without saving, because the expansion was already
				// asked to save; the refresh spinner stops afterwards.
				boolean autoPlayAfterUpdate = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
						autoPlayAfterUpdate = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio135231_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// keep the user's repeat/shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshAdapter();

					if (autoPlayAfterUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshProgress();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// nothing to do
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String errorMessageKey = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (errorMessageKey != null) {
					// The status extra is an enum name parsed with valueOf. Only ERROR_EXPANDING
					// has an effect here: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessageKey);

					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}
}
