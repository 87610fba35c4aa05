/*
 * Runs a soundboard screen that builds or loads a playlist of sound tracks, shows it in a
 * RecyclerView through PlaylistAdapter, and drives playback by sending action intents to a bound
 * AudioService while listening for its local broadcasts. Loading, expanding and saving the
 * playlist is done by Audio136469_PlaylistManager, whose results arrive as broadcasts and are
 * handed back to the service so the track it is playing stays selected. A track's context menu can
 * set it as ringtone, notification or alarm through a chain that first gets write-settings access,
 * then storage permission, then starts SetRingtoneService. Services are bound and receivers
 * registered in onStart and released in onStop, and the track info dialog's state survives
 * recreation through the saved instance bundle.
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
import java.net.URL;

/**
 * Implements both PlaylistAdapter listener interfaces, so the adapter reports row taps to
 * onItemClick and asks onCreateItemContextMenu to fill each row's context menu.
 */
public class Audio136469
		extends AndromoActivity
		implements android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Index passed to AppNames when share text needs a fallback name; onCreate fills it with the
	 * default index while it is still -1.
	 */
	int fallbackStationId = -1;
	/**
	 * Set-as-sound request in progress: 1 ringtone, 2 notification, 3 alarm, or -1 for none. Each
	 * path that finishes or abandons the request resets both this and the index to -1.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position of the track waiting on the set-as-sound permission, paired with
	 * pendingPermissionType.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Bound playback service; null until serviceConnection connects and again after onDestroy, so
	 * every use checks it first.
	 */
	private AudioService audioService;

	/**
	 * Set when cacheServiceConnection connects; null checks below choose between calling it
	 * directly and starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private static ParentChecker themeHelper = new ParentChecker();
	/**
	 * List shown by the adapter; replaced by the service's instance on connect when both are the
	 * same list, and by the manager's result after a load or expansion.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need the playlist manager to expand them; gates loading in
	 * onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	private boolean autoPlayPending;
	/**
	 * Track requested by the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * reset once used.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static boolean autoPlayCompleted = true;
	/**
	 * True while the track info dialog (id 2) is open; saved across recreation so onCreate can
	 * load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; onPrepareDialog for id 3 starts a task for it, and it is
	 * saved so the fetch can start again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask loadTask;
	/**
	 * URL of the last stream whose info fetch reported an error; isNewBadHtml compares against it
	 * so a failing stream is not fetched again. It is written from the info task's error callback.
	 */
	volatile String lastBadHtml;
	/**
	 * One toast reused by setRepeatMode, so repeated taps replace the message instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	private int unsetFlagsLow = -536870913;
	private int unsetFlagsHigh = -536870913;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
	 * onUserLeaveHint skip stopping playback while it is true, so a configuration change keeps the
	 * sound going.
	 */
	private boolean configurationRetained;

	// UI controls
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress should show but the menu item does not exist yet;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressStartPending;
	/**
	 * Stops a second bind while one is already pending: set whenever bindService is called,
	 * cleared in onStop together with serviceBound.
	 */
	private boolean serviceStartRequested = false;
	private boolean serviceBound = false;
	/**
	 * On connect, a non-empty service playlist that isSamePlaylist ours replaces our instance and the
	 * adapter's, so the service's current index and position stay in use. An empty or null service
	 * playlist is given ours instead. A non-empty playlist belonging to another list is left in
	 * the service. playerType 1 and auto-advance off are set in both cases.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			// The binder carries a reference to its service; the result is null-checked before use
			// below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList =
							audioService.getPlaylist();
					if (serviceList != null &&
							serviceList.size() != 0) {
						if (playlist.isSamePlaylist(
								serviceList)) {
							playlist = serviceList;
							audioService.playerType = 1;
							audioService.setAutoPlay(
									false);
							PlaylistAdapter adapter =
									(PlaylistAdapter) recycler
											.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(serviceList);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
					}

					// Auto-play waits for the binding: a track index from the launching intent
					// wins over a pending play-from-start request, and both are consumed so each
					// fires once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName arg0) {
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private PlaylistLoader pendingLoader;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected before the activity's own cache file name is
			// passed to mergeAndDelete.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio136469_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName arg0) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Runnable that flips the elapsed-time label between visible and invisible each time
	 * BlinkTimer runs it, with blinkVisible holding the state for the next flip.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(
										blinkVisible ? View.VISIBLE :
												View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	private boolean blinkVisible = false;
	/**
	 * Updates the seek bar and time label from the service position and reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends on its own after pause or stop.
	 * A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current =
							audioService
									.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(
								current);
						setCurrentTimeText(
								TimeFormatter
										.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
								progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it by showTrackInfo and onPrepareDialog touch dialogs and toasts from there.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * These flags choose which context menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; the ringtone entry also needs telephony.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareInActionBar = false;
	/**
	 * Display rotation at creation; onPause stops playback only when the rotation is unchanged, so
	 * turning the device does not cut the sound.
	 */
	private int initialRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * Last status or error text shown in the title view, saved in the bundle and shown again by
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Builds share text for a track: the title, then whichever of album, artist and year are
	 * non-empty in parentheses joined by ", ", then the URI for remote tracks; with no title the
	 * URI alone is used. For title "Hit", artist "Crowd" and no album or year, the inner text is
	 * "Hit (Crowd)". The result always goes through the listening_to format string, so a null
	 * track still yields that string with an empty argument.
	 */
	private String buildTrackLabel(
			AudioItem track) {
		StringBuilder sb = new StringBuilder();
		if (track != null) {
			String name = track.title;
			if (name != null &&
					name.length() > 0) {
				String albumName =
						track.album;
				String artistName =
						track.artist;
				String year =
						track.year;
				boolean hasAlbum =
						albumName != null &&
								albumName.length() > 0;
				boolean hasArtist =
						artistName != null &&
								artistName.length() > 0;
				boolean hasYear =
						year != null &&
								year.length() > 0;
				if (hasAlbum || hasArtist ||
						hasYear) {
					sb.append(name).append(
							" (");
					if (hasAlbum) {
						sb.append(albumName);
						if (hasArtist) {
							sb.append(", ");
							sb.append(artistName);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasArtist) {
						sb.append(artistName);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				} else {
					sb.append(name);
				}
				if (track.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(
							track.uri);
				}
			} else {
				name = track.uri;
				if (name != null && name
						.length() > 0) {
					sb.append(track.uri);
				}
			}
		}
		return getString(
				R.string.listening_to, sb.toString());
	}

	/**
	 * Second step of setting a track as a sound, reached once write-settings access is granted. It
	 * records the request and asks for external storage write permission, showing the rationale
	 * dialog first when the system asks for one; the request code is the type, so
	 * onRequestPermissionsResult can tell the three kinds apart. If the permission is already
	 * granted it acts at once.
	 */
	private void requestPermissionFor(
			int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(
								R.string
										.file_save_permission_request),
						new
								DialogInterface
										.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog,
											int which) {
										// Cancel, any other button value and dismissing the dialog
										// all abandon the request by clearing both pending fields.
										switch (which) {
											case DialogInterface
													.BUTTON_POSITIVE:
												ActivityCompat
														.requestPermissions(
																Audio136469.this,
																new String[]{
																		Manifest
																				.permission
																				.WRITE_EXTERNAL_STORAGE},
																pendingPermissionType);
												break;
											case DialogInterface
													.BUTTON_NEGATIVE:
												pendingPermissionType =
														-1;
												pendingPermissionIndex =
														-1;
												break;
											default:
												pendingPermissionType =
														-1;
												pendingPermissionIndex =
														-1;
												break;
										}
									}
								},
						new
								DialogInterface
										.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface unused) {
								pendingPermissionType =
										-1;
								pendingPermissionIndex =
										-1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{
										Manifest
												.permission
												.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// Type 3 (alarm) becomes sound type 4, the value getSoundTypeName and
			// SetRingtoneService take for alarms; types 1 and 2 pass through unchanged.
			switch (type) {
				case 1:
					setTrackAsSound(index, 1);
					break;
				case 2:
					setTrackAsSound(index, 2);
					break;
				case 3:
					setTrackAsSound(index, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file; maxAgeMS is passed
	 * on as the allowed age, for example 86400000 ms, which is 24 × 60 × 60 × 1000, one day. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMS) {
		Intent service =
				new Intent(
						"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.LOAD",
						null, this,
						Audio136469_PlaylistManager
								.class);
		service.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio136469_playlist.json");
		service.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMS);
		startService(service);
	}

	/**
	 * Takes the result of an info fetch, fills the track info fields and swaps the progress dialog
	 * (id 3) for the info dialog (id 2). The work is posted to handler so dialog calls run on the
	 * main thread whichever thread calls this. loadTask and pendingTrackItem are cleared first so
	 * a later save or recreation does not start the fetch again.
	 */
	private void showTrackInfo(
			final AudioItem track,
			final TrackInfo2 info) {
		loadTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							String endl = System
									.getProperty(
											"line.separator");
							// The != compares references, so a result counts as unavailable only
							// when it is null or the very object that empty() returns.
							if (info != null && info !=
									TrackInfo2
											.empty()) {
								// With a song title from the stream, the dialog title becomes the
								// track title, a blank line, then that song title, e.g. "Radio
								// One", "", "Live Mix".
								if (info.getSongTitle().length() > 0) {
									trackInfoTitle = track.title +
											endl +
											endl +
											info.getSongTitle();
								} else {
									trackInfoTitle = track.title;
								}
								// A status of 0 reads as offline and any other value as online;
								// the current, peak and maximum listener lines and the bitrate
								// follow, one per line separator.
								trackInfoShoutcast = new StringBuilder()
										.append(getString(info.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline))
										.append(endl)
										.append(getString(R.string.metadata_current_listeners,
												Integer.valueOf(info.currentListeners),
												Integer.valueOf(info.uniqueListeners)))
										.append(endl)
										.append(getString(R.string.metadata_peak_listeners,
												Integer.valueOf(info.peakListeners)))
										.append(endl)
										.append(getString(R.string.metadata_max_listeners,
												Integer.valueOf(info.maxListeners)))
										.append(endl)
										.append(getString(R.string.metadata_bitrate,
												Integer.valueOf(info.bitrate)))
										.toString();
							} else {
								trackInfoTitle = track.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are blanked so onPrepareDialog hides those
							// sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription =
									track.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewBadHtml(track.uri);
						}
					});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in the same preferences file getRepeatMode reads, so the choice survives
	 * restarts. A null or empty message shows no toast; otherwise the shared toast is reused.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences sp =
				getSharedPreferences(
						"com.lorvaza.sfxclashroyale.SoundBoardActivity",
						0);
		if (sp != null) {
			SharedPreferences.Editor editor =
					sp.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				if (message != null) {
					if (message.length() > 0) {
						if (toast == null) {
							toast = Toast.makeText(
									this, "",
									Toast.LENGTH_SHORT);
						}
						if (toast != null) {
							toast.setText(
									message);
							toast.show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows an OK/Cancel dialog whose buttons share one click listener, which tells them apart by
	 * the which argument; dismissing with back or an outside tap goes to the cancel listener
	 * instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener c,
			DialogInterface
					.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, c)
				.setNegativeButton(android.R.string.cancel, c)
				.setOnCancelListener(cancel).create().show();
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when a URL is given and differs from the last one whose info fetch failed;
	 * onPrepareDialog uses it to avoid fetching from a stream that just failed.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null &&
				!html.equals(lastBadHtml);
	}

	/**
	 * First step of setting a track as a sound when canWriteSettings is false: records the request
	 * and, once confirmed, opens the system write-settings screen for this package with request
	 * code 50, where onActivityResult picks the flow up again.
	 */
	private void requestWriteSettingsPermission(
			int type, int index) {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		showConfirmDialog(
				getString(
						R.string.write_settings_permission_request),
				new
						DialogInterface
								.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
							case DialogInterface
									.BUTTON_POSITIVE:
								Intent intent =
										new Intent(
												Settings
														.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse(
												"package:"
														+ "com.lorvaza.sfxclashroyale"));
								startActivityForResult(
										intent,
										50);
								break;
							case DialogInterface
									.BUTTON_NEGATIVE:
								pendingPermissionType =
										-1;
								pendingPermissionIndex =
										-1;
								break;
							default:
								pendingPermissionType =
										-1;
								pendingPermissionIndex =
										-1;
								break;
						}
					}
				},
				new
						DialogInterface
								.OnCancelListener() {
					@Override
					public final void onCancel(
							DialogInterface unused) {
						pendingPermissionType =
								-1;
						pendingPermissionIndex =
								-1;
					}
				});
	}

	// Hands the loaded playlist to the service, keeping the track that is currently playing selected.
	private void adoptPlaylist(Playlist loadedList) {
		if (audioService != null &&
				loadedList != null) {
			Playlist audioPlaylist =
					audioService.getPlaylist();
			// With no playlist in the service, the loaded list is simply installed below.
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match ours but is the same list as the loaded
				// one, the playing track's index is carried over; when it is another list
				// entirely, the service is left untouched.
				if (!audioPlaylist.matches(
						playlist)) {
					if (!audioPlaylist.isSamePlaylist(loadedList)) {
						return;
					}
					// The service's stored index is trusted only when it is set and its item is
					// the track actually playing; otherwise the playing track is looked up in the
					// loaded list, first as an item and then by URI.
					int trackIndex =
							audioPlaylist
									.getCurrentIndex();
					if (trackIndex ==
							-1 ||
							!AudioItem.areSame(audioPlaylist.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = loadedList.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = loadedList.indexOfUri(track.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded list's
					// current index unchanged.
					if (loadedList.isValidIndex(trackIndex)) {
						loadedList.setCurrentIndex(trackIndex);
					}
				}
				// The playback position is copied so the service continues from the same point
				// after the list is swapped.
				loadedList.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 1;
		}
	}

	/**
	 * Stores the text for saving and shows it in the track title view, finding the view again when
	 * the cached reference was cleared by onStop or playTrack.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (titleView == null) {
			titleView =
					(TextView) findViewById(
							R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Selects index in our playlist and, when the adapter has an item there and the service is
	 * bound, installs our playlist in the service and starts it with the play action and that
	 * index. Nothing is sent when either is missing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)
				recycler.getAdapter();
		AudioItem current = adapter != null ?
				adapter.getItem(index) : null;
		if (current != null &&
				audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent =
					new Intent(
							audioService
									.getPlayAction(),
							null, this,
							audioService
									.getClass());
			intent.putExtra(
					"com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
					index);
			startService(intent);
			titleView = null;
			// audioService can still be set after the connection drops, so the service is bound
			// again here when serviceBound is false.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent,
						serviceConnection,
						Context
								.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Last step of setting a sound: checks that external storage is mounted, the index is valid
	 * and the track is not a live stream, then starts SetRingtoneService with the track, the
	 * playlist folder and the sound type (1 ringtone, 2 notification, 4 alarm). Each failure shows
	 * a toast with its reason, and a ringtone on a device without telephony is refused.
	 */
	private void setTrackAsSound(int which, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track =
						playlist.isValidIndex(which) ?
								playlist.getItem(which) : null;
				if (track != null) {
					boolean isLiveStreamingSource = track.type.isLiveStream();
					if (!isLiveStreamingSource) {
						if (!hasTelephony() &&
								soundType == 1) {
							Toast.makeText(this,
									R.string
											.unable_to_set_ringtone_on_wifi,
									Toast
											.LENGTH_LONG)
									.show();
						} else {
							Intent intent =
									new Intent(
											this,
											SetRingtoneService
											.class);
							intent.putExtra(
									"com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
									track);
							intent.putExtra(
									"com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					} else {
						Toast.makeText(this,
								getString(
										R.string
												.unable_to_set_live_stream,
										getSoundTypeName(
												soundType)),
								Toast
										.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this,
							R.string
									.error_could_not_get_selected_item,
							Toast
									.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string
								.error_no_playlist,
						Toast
								.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(
							R.string
									.unable_to_set_no_external_storage,
							getSoundTypeName(
									soundType)),
					Toast
							.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name; any other value throws
	 * IllegalArgumentException, so only these three may reach the toasts that use it.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId =
						R.string
								.ringtone;
				break;
			case 2:
				resId =
						R.string
								.notification_sound;
				break;
			case 4:
				resId =
						R.string
								.alarm_sound;
				break;
			default:
				throw new
						IllegalArgumentException(
						"Invalid type: " +
								type);
		}
		return getString(resId);
	}

	/**
	 * Writes the elapsed-time label, finding the view on first use; when the layout has no such
	 * view nothing happens.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(
							R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/*
	 * inner class for handling audio service state changes
	 *
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// events from another list never move this screen's seek bar or rows.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".
					equals(action)) {
				String state =
						intent.getStringExtra(
								"com.lorvaza.sfxclashroyale.extra.STATE");
				int playerType =
						intent.getIntExtra(
								"com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
								0);
				RecyclerView.Adapter adapter =
						recycler.getAdapter();
				if (adapter != null) {
					adapter
							.notifyDataSetChanged();
				}
			} else if (
					"com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".
							equals(action)) {
				// The seek bar is found again here because onStop clears the reference.
				if (seekBar == null) {
					seekBar =
							(SeekBar) findViewById(
									R.id.seekbar);
				}
				if (seekBar != null) {
					int pos =
							intent.getIntExtra(
									"com.lorvaza.sfxclashroyale.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(pos);
					setCurrentTimeText(
							TimeFormatter
									.format(pos));
				}
			} else if (
					"com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".
							equals(action)) {
			} else if (
					"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".
							equals(action)) {
			} else if (
					"com.lorvaza.sfxclashroyale.broadcast.ERROR".
							equals(action)) {
				String errorMessage =
						intent.getStringExtra(
								"com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				// A service error replaces the title text, which is then saved with the instance
				// state.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();
			if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".
					equals(action)) {
				"com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".
						equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: loaded and expanded lists replace ours and go to
	 * the service, a failed load falls back to expanding from resources, and an expansion error
	 * ends the refresh progress.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent) {
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action)) {
				// Read this before playlist is replaced below, because isSamePlaylist compares the
				// service's list with the previous playlist. A service with no playlist at all
				// also counts as playing ours.
				boolean mainWasPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist =
							audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(
							playlist)) {
						mainWasPlaying = true;
					}
				}
				// The loaded list carries its own modes, so the stored repeat and shuffle modes
				// are applied over them.
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();
				Playlist loadedList =
						Audio136469_PlaylistManager
								.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode =
							repeatMode;
					playlist.shuffleMode =
							shuffleMode;
					adoptPlaylist(playlist);
					refreshAdapter();
					// The freshly loaded list is written back through the manager straight away.
					savePlaylist();
					// When the service had no list or held ours before the swap, it is pointed at
					// the new instance even where adoptPlaylist returned early.
					if (mainWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist file that could not be loaded is rebuilt from the track resources;
				// the PLAYLIST_EXPANDED broadcast arrives later.
				expandPlaylist();
			} else if ("com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean mainWasPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist =
							audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(
							playlist)) {
						mainWasPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();
				Playlist loadedList =
						Audio136469_PlaylistManager
								.
										getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode =
							repeatMode;
					playlist.shuffleMode =
							shuffleMode;
					adoptPlaylist(playlist);
					refreshAdapter();
					if (mainWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Expansion finishing is the success path that ends the refresh progress.
				hideRefreshAction();
			} else if (
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_SAVED"
							.equals(action)) {
			} else if (
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.ERROR".
							equals(action)) {
				String statusStr =
						intent.getStringExtra(
								"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status =
							PlaylistStatus.
									valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist track's cache record with the files on disk
	 * and with the service's playback state, then redraws the list when anything changed. The
	 * activity field must be assigned before execute, since doInBackground dereferences it without
	 * a check.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audio136469 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(
				Object[] args) {
			boolean changed = false;
			if (activity.playlist != null &&
					activity.cacheService != null) {
				// The first flag decides whether a cached file can count as saved, the second
				// whether queued downloads are started.
				boolean isInternet = NetworkState.isWifi();
				boolean isWiFi = NetworkState.isConnected();
				if (activity.audioService != null) {
					// forMain limits playback-state updates to when the service holds this
					// playlist; when it is false currentTrack is the item from AudioItem.empty().
					boolean forMain =
							activity.playlist.
									isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (forMain) {
						currentTrack =
								activity.audioService.
										getCurrentItem();
					} else {
						currentTrack =
								AudioItem
										.empty();
					}
					int counter = 0;
					int len =
							activity.playlist.size();
					while (counter < len &&
							!isCancelled()) {
						AudioItem track =
								activity.playlist.getItem(
										counter);
						if (track != null) {
							String file = track.uri;
							boolean isCurrent = track
									.isSameAs(
											currentTrack);
							if (activity.cacheService.
									hasItem(file)) {
								CacheItem item =
										activity.cacheService.
												getCacheItem(file);
								// A saved item loses the flag when its file is gone or the first
								// flag is false; a downloaded but unsaved item becomes saved when
								// its file is there, and otherwise falls back to NONE.
								if (item.saved) {
									if (!(isInternet &&
											activity.cacheFileExists(item.fileName))) {
										activity.cacheService.
												setItemSaved(
												file,
												false);
										changed =
												true;
									}
								} else {
									if (item.state ==
											CacheItem
													.CacheState.DOWNLOADED) {
										if (isInternet &&
												activity.cacheFileExists(item.fileName)) {
											activity.cacheService.
													setItemSaved(
													file,
													true);
										} else {
											activity.cacheService.
													setItemStatus(
													file,
													CacheItem
															.CacheState
															.
																	NONE);
										}
										changed =
												true;
									}
								}
								CacheItem.
										CacheState state =
										item.state;
								// Queued items go to the download queue only for cacheable,
								// non-live tracks; items still marked playing or streaming that
								// are not this playlist's current track are set to STOPPED.
								if (isWiFi &&
										state ==
												CacheItem
														.CacheState
														.QUEUED) {
									if (track
											.isCacheable() &&
											!track.type
													.isLiveStream()) {
										activity.cacheService.
												queueDownload(
												track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!forMain ||
												!isCurrent)) {
									activity.cacheService.
											setItemStatus(
											file,
											CacheItem
													.CacheState
													.
															STOPPED);
									changed =
											true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; any other service state leaves
							// the record as it is.
							if (forMain && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.
												setItemStatus(
												file,
												CacheItem
														.CacheState
														.
																STREAMING);
									} else {
										activity.cacheService.
												setItemStatus(
												file,
												CacheItem
														.CacheState
														.
																PLAYING);
									}
									changed =
											true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.
											setItemStatus(
											file,
											CacheItem
													.CacheState
													.
															PAUSED);
									changed =
											true;
								}
							}
						}
						counter += 1;
					}
				} else {
					// Without a bound playback service only the saved and downloaded flags are
					// reconciled; play states are left alone.
					int counter = 0;
					int len =
							activity.playlist.size();
					while (counter < len &&
							!isCancelled()) {
						AudioItem track =
								activity.playlist.getItem(
										counter);
						if (track != null) {
							String file = track.uri;
							if (activity.cacheService.
									hasItem(file)) {
								CacheItem item =
										activity.cacheService.
												getCacheItem(file);
								if (item.saved) {
									if (!(isInternet &&
											activity.cacheFileExists(item.fileName))) {
										activity.cacheService.
												setItemSaved(file,
												false);
										changed =
												true;
									}
								} else {
									if (item.state ==
											CacheItem
													.CacheState.DOWNLOADED) {
										if (isInternet &&
												activity.cacheFileExists(item.fileName)) {
											activity.cacheService.
													setItemSaved(file,
													true);
										} else {
											activity.cacheService.
													setItemStatus(file,
													CacheItem
															.CacheState.
																	NONE);
										}
										changed =
												true;
									}
								}
							}
						}
						counter += 1;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService =
						activity.cacheService;
			}
			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(
				Object changed) {
			// Skipped after cancel, which onStop issues, so a stopped screen is not redrawn.
			if (!isCancelled() &&
					((Boolean) changed)
							.booleanValue()) {
				if (activity.recycler != null) {
					RecyclerView
							.Adapter adapter =
							activity.recycler
									.getAdapter();
					if (adapter != null) {
						adapter
								.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/*
	 * PlaylistAdapter listener methods
	 *
	 */

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored; any other position plays through playTrack and logs a Play
		// analytics event.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio136469");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses the row position as its item id and the action as its group id (1
		// ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An
		// invalid index adds nothing.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, the same check setTrackAsSound applies.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * Activity methods
	 *
	 */

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			// returning from the write settings permission screen
			if (canWriteSettings()) {
				// Only resumes when a request was recorded before leaving for the settings screen;
				// it then moves on to the storage permission step.
				if (pendingPermissionType != -1 &&
						pendingPermissionIndex !=
								-1) {
					requestPermissionFor(
							pendingPermissionType,
							pendingPermissionIndex);
				}
			} else {
				// clear the request
				pendingPermissionType =
						-1;
				pendingPermissionIndex =
						-1;
			}
		}
		super.onActivityResult(requestCode,
				resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id ==
					R.id.play) {
				// Play installs our playlist in the service and starts it at the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent =
							new Intent(
									audioService
											.getPlayAction(),
									null,
									this,
									audioService
											.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
							1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio136469");
				}
			} else if (id ==
					R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService
											.getPauseAction(),
									null,
									this,
									audioService
											.getClass());
					startService(intent);
				}
			} else if (id ==
					R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(
									audioService
											.getStopAction(),
									null,
									this,
									audioService
											.getClass());
					startService(intent);
				}
			} else if (id ==
					R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the selection in our playlist moves and the rows are redrawn,
				// with nothing played.
				if (isPlaylistPlaying()) {
					Intent intent =
							new Intent(
									audioService
											.getPreviousAction(),
									null,
									this,
									audioService
											.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView
								.Adapter adapter =
								recycler.getAdapter();
						if (adapter != null) {
							adapter
									.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio136469.this,
								R.string
										.error_no_playlist,
								Toast
										.LENGTH_LONG)
								.show();
					}
				}
			} else if (id ==
					R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent =
							new Intent(
									audioService
											.getNextAction(),
									null,
									this,
									audioService
											.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView
								.Adapter adapter =
								recycler.getAdapter();
						if (adapter != null) {
							adapter
									.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Audio136469.this,
								R.string
										.error_no_playlist,
								Toast
										.LENGTH_LONG)
								.show();
					}
				}
			} else if (id ==
					R.id.indicator_shuffle) {
				Playlist.ShuffleMode
						shuffleMode =
						getShuffleMode();
				if (shuffleMode ==
						Playlist.ShuffleMode
								.
										SEQUENTIAL) {
					shuffleMode =
							Playlist.ShuffleMode.SHUFFLE;
					String shuffleStatus =
							getString(
									R.string
											.audio_shuffle_is_on);
				} else {
					shuffleMode =
							Playlist.ShuffleMode
									.SEQUENTIAL;
					String shuffleStatus =
							getString(
									R.string
											.audio_shuffle_is_off);
				}
			} else if (id ==
					R.id.indicator_repeat) {
				Playlist.RepeatMode
						repeatMode =
						getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step saved and
				// announced in a toast.
				switch (repeatMode) {
					case OFF:
						repeatMode =
								Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(
								repeatMode,
								getString(
										R.string
												.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode =
								Playlist.RepeatMode.
										ALL_TRACKS;
						setRepeatMode(
								repeatMode,
								getString(
										R.string
												.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode =
								Playlist.RepeatMode.OFF;
						setRepeatMode(
								repeatMode,
								getString(
										R.string
												.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		// The item id holds the row position and the group id the action, as set by
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			// group 6 opens the track info dialog
			if (groupId != 6) {
				// Any path through this switch that does not return ends at the return true after
				// it, except the inner default, which defers to the superclass; a plain break in
				// the inner switch also logs a Play event before returning true.
				menuGroups:
				switch (groupId) {
					// Groups 1 to 3 check write-settings access first; without it the flow detours
					// through the settings screen before asking for storage permission.
					case 1:
						if (ringtoneAllowed) {
							if (canWriteSettings()) {
								requestPermissionFor(
										1,
										position);
							} else {
								requestWriteSettingsPermission(
										1,
										position);
							}
							return true;
						}
						break;
					case 2:
						if (notificationAllowed) {
							if (canWriteSettings()) {
								requestPermissionFor(
										2,
										position);
							} else {
								requestWriteSettingsPermission(
										2,
										position);
							}
							return true;
						}
						break;
					case 3:
						if (alarmAllowed) {
							if (canWriteSettings()) {
								requestPermissionFor(
										3,
										position);
							} else {
								requestWriteSettingsPermission(
										3,
										position);
							}
							return true;
						}
						break;
					case 4:
						if (shareAllowed) {
							// Share sends a text/plain intent with the track label, or with the
							// listening_to string and the fallback app name when the label is
							// empty.
							Intent intent = null;
							String title = "";
							int errorMessageId;
							if (this.playlist != null) {
								AudioItem track =
										this.playlist.getItem(position);
								if (track != null) {
									String label =
											buildTrackLabel(
													track);
									if (label.length() >
											0) {
										title =
												label;
									} else {
										title =
												getString(
														R.string
																.listening_to,
														AppNames.getName(this, fallbackStationId));
									}
									intent =
											new Intent(
													Intent.ACTION_SEND);
									intent.setType(
											"text/plain");
									intent.putExtra(
											Intent.EXTRA_TEXT,
											title);
								} else {
									errorMessageId =
											R.string
													.error_could_not_get_selected_item;
									Toast.makeText(
											Audio136469.this,
											errorMessageId,
											Toast
													.LENGTH_LONG)
											.show();
								}
							} else {
								errorMessageId =
										R.string
												.error_no_playlist;
								Toast.makeText(
										Audio136469.this,
										errorMessageId,
										Toast
												.LENGTH_LONG)
										.show();
							}
							if (intent != null) {
								startActivity(
										intent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							// Group 11 downloads the track and plays it when done: the play intent
							// carries the position, playlist id and manager prefix, plus a pending
							// intent that reloads the playlist file, and is itself wrapped in a
							// pending intent for the cache service to fire. Each pending intent
							// takes its own request code from RequestCodes.next(), so they are
							// kept apart.
							case 11:
								if (this.playlist != null) {
									AudioItem track =
											this.playlist.getItem(
													position);
									// Only cacheable, non-live tracks are downloaded; other tracks
									// reach break menuGroups and the final return true.
									if (track != null && track.isCacheable()
											&& !track.type.isLiveStream()) {
										int requestCode =
												RequestCodes
														.next();
										Playlist pl =
												this.playlist;
										String trackTitle =
												track.title;
										Intent playIntent =
												new
														Intent(
														"com.lorvaza.sfxclashroyale.audio.action.PLAY",
														null,
														this,
														AudioService.class);
										playIntent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
														position);
										playIntent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
														1);
										if (pl != null) {
											playIntent.
													putExtra(
															"com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
															pl.id);
										}
										playIntent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
														Audio136469_PlaylistManager
																.
																		getActionPrefix());
										if (trackTitle !=
												null &&
												!trackTitle.isEmpty()) {
											playIntent.
													putExtra(
															"com.lorvaza.sfxclashroyale.extra.TITLE",
															trackTitle);
										}
										Intent playlistIntent =
												Audio136469_PlaylistManager
														.
																createLoadIntent(
																this,
																"Audio136469_playlist.json");
										playIntent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
														PendingIntent
																.
																		getService(
																		this,
																		RequestCodes
																				.
																						next(),
																		playlistIntent,
																		0));
										PendingIntent pendingIntent =
												PendingIntent
														.
																getService(
																this,
																requestCode,
																playIntent,
																0);
										if (pendingIntent !=
												null) {
											// A bound cache service is called directly; otherwise
											// the same request goes to AudioCacheService as a
											// DOWNLOAD intent with autoplay on.
											if (cacheService != null) {
												cacheService
														.download(
																track.uri,
																false,
																true,
																pendingIntent);
												break;
											}
											Intent intent =
													new
															Intent(
															"com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
															null,
															getApplicationContext(),
															AudioCacheService.class);
											intent.
													putExtra(
															"com.lorvaza.sfxclashroyale.extra.FROM_URI",
															track.uri);
											intent.
													putExtra(
															"com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
															true);
											intent.
													putExtra(
															"com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
															pendingIntent);
											startService(intent);
											break;
										}
										int errorMessageId =
												R.string
														.error_unable_to_start_audio_service;
										Toast.makeText(
												this,
												errorMessageId,
												Toast
														.LENGTH_LONG)
												.show();
										return true;
									}
								}
								break menuGroups;
							// Group 12 queues a download without autoplay, directly or through an
							// intent.
							case 12:
								if (this.playlist != null) {
									AudioItem track =
											this.playlist.getItem(
													position);
									if (track != null && track.isCacheable()
											&& !track.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.
													queueDownload(track.uri);
											return true;
										}
										Intent intent =
												new
														Intent(
														"com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										intent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.FROM_URI",
														track.uri);
										intent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
														false);
										startService(intent);
										return true;
									}
								}
								break menuGroups;
							// Group 13 cancels a download, and only when the cache service is
							// bound.
							case 13:
								if (this.playlist != null && cacheService != null) {
									AudioItem track =
											this.playlist.getItem(
													position);
									if (track != null) {
										cacheService.
												cancelDownload(track.uri);
										return true;
									}
								}
								break menuGroups;
							// Groups 14 and 15 play the track and then log a Play event.
							case 14:
							case 15:
								this.playTrack(position);
								break;
							// Groups 16 and 17 pause or stop, but only when the service holds this
							// playlist and the row is its current track.
							case 16:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
										&& this.playlist.isCurrentIndex(position)) {
									this.audioService.playerType = 1;
									this.audioService.setAutoPlay(false);
									Intent intent =
											new Intent(this.audioService.getPauseAction(), null, this,
													this.audioService.getClass());
									this.startService(intent);
									return true;
								}
								break menuGroups;
							case 17:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
										&& this.playlist.isCurrentIndex(position)) {
									this.audioService.playerType = 1;
									this.audioService.setAutoPlay(false);
									Intent intent =
											new Intent(this.audioService.getStopAction(), null, this,
													this.audioService.getClass());
									this.startService(intent);
									return true;
								}
								break menuGroups;
							// Group 18 restarts a track: the current one seeks to 0, and the cache
							// progress is reset to 0 for it or for any other row when the cache
							// service is bound. The rows are redrawn when the adapter exists.
							case 18:
								if (this.audioService != null && this.playlist != null) {
									boolean latestActive =
											false;
									if (this.playlist
											.isSamePlaylist(this.audioService.getPlaylist()) &&
											this.playlist
													.isCurrentIndex(
															position)) {
										this.audioService.playerType = 1;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.cacheService != null) {
											this.cacheService.
													setItemProgress(this.playlist.getUri(position), 0);
										}
										latestActive =
												true;
									} else if (this.cacheService != null) {
										this.cacheService.
												setItemProgress(this.playlist.getUri(position), 0);
										latestActive =
												true;
									}
									if (latestActive) {
										RecyclerView
												.Adapter adapter =
												this.recycler
														.getAdapter();
										if (adapter != null) {
											adapter
													.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;
							// Group 19 deletes the cached file, directly or through a DELETE
							// intent.
							case 19:
								if (this.playlist != null) {
									AudioItem track =
											this.playlist.getItem(
													position);
									if (track != null) {
										if (cacheService != null) {
											cacheService.
													deleteCachedFile(track.uri);
											return true;
										}
										Intent intent =
												new
														Intent(
														"com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
														null,
														getApplicationContext(),
														AudioCacheService.class);
										intent.
												putExtra(
														"com.lorvaza.sfxclashroyale.extra.FROM_URI",
														track.uri);
										startService(intent);
										return true;
									}
								}
								break menuGroups;
							default:
								return super.onContextItemSelected(item);
						}
						this.getEventName();
						this.getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio136469");
						return true;
				}
			} else if (this.playlist != null) {
				// Track info stores the track as pending and shows the progress dialog;
				// onPrepareDialog for id 3 then starts the fetch.
				AudioItem track = this.playlist.getItem(position);
				if (track != null) {
					track.type.isLiveStream();
					pendingTrackItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list and restores track info and refresh state from a saved bundle, then either
	 * waits on work the playlist manager is already doing, asks it to load the saved playlist, or
	 * builds the playlist straight from resources when no expansion is needed.
	 */
	@Override
	public void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager =
				LocalBroadcastManager.
						getInstance(this);
		setToolbarTitle(
				R.string.Audio136469_activity_title);
		recycler =
				(RecyclerView) findViewById(
						R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(this);
		recycler.setLayoutManager(
				layoutManager);
		if (fallbackStationId == -1) {
			fallbackStationId =
					AppNames
							.getDefaultIndex(this);
		}
		boolean trackInfoShowing = false;
		if (savedInstanceState != null) {
			trackInfoShowing =
					savedInstanceState
							.getBoolean(
									"ShowingTrackInfo");
			showingTrackInfo =
					trackInfoShowing;
			lastBadHtml =
					savedInstanceState
							.getString(
									"LastBad7Html");
			pendingTrackItem =
					(AudioItem) savedInstanceState
							.getParcelable(
									"GettingTrackInfo");
			// A fetch in progress counts as showing track info, so the playlist load below uses a
			// max age of 0 instead of one day.
			if (pendingTrackItem != null) {
				trackInfoShowing = true;
			}
			trackInfoTitle =
					savedInstanceState
							.getString(
									"TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState
							.getString(
									"TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState
							.
									getString(
											"TrackInfoArtist");
			trackInfoYear =
					savedInstanceState
							.getString(
									"TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState
							.getString(
									"TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState
							.getString(
									"TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState
							.
									getInt(
											"TrackInfoScrollY",
											0);
			statusText =
					savedInstanceState
							.getString(
									"StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressStartPending =
					savedInstanceState
							.
									getBoolean(
											"StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState
							.
									getBoolean(
											"NeedRefreshAction");
			playlistExpandable =
					savedInstanceState
							.
									getBoolean(
											"PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is consumed by refreshAdapter or by the service connection, whichever
			// first has both the playlist and the service.
			autoPlayTrack =
					intent.getIntExtra(
							"AutoPlayTrack", -1);
			intent.getBooleanExtra(
					"fromNotification",
					false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no request is sent and its broadcast
		// will deliver the list; a fresh start still works out playlistExpandable and needRefresh,
		// since there is no bundle to read them from.
		if (Audio136469_PlaylistManager
				.isLoadingOrExpanding(
						this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Audio136469_track_types,
								R.array.Audio136469_track_files);
				needRefresh =
						playlistExpandable;
			}
			if (Audio136469_PlaylistManager.isExpanding(
					this)) {
				updateRefreshAction();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio136469_track_types,
							R.array.Audio136469_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				requestPlaylistLoad(!showingTrackInfo &&
						!trackInfoShowing ? 86400000L : 0L);
			} else {
				// Without expansion the playlist is built at once from the resource arrays, with
				// id, source, modes and owning class set before build.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio136469/playlist_589630_617121_136469";
				expander = expander.withResources(this,
						R.array.Audio136469_track_files,
						R.array.Audio136469_track_titles,
						R.array.Audio136469_track_descriptions,
						R.array.Audio136469_track_types);
				expander.source =
						Playlist
								.PlaylistSource.MANUAL;
				expander.shuffleMode =
						getShuffleMode();
				expander.repeatMode =
						getRepeatMode();
				expander.className =
						getClass()
								.getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		setVolumeControlStream(
				AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(
						R.id.contentAdLayout));
		Display display =
				((WindowManager)
						getSystemService(
								Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		// The rotation captured here is what onPause compares against.
		if (display != null) {
			initialRotation =
					display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info in an inflated layout that onPrepareDialog fills, and both ways of
	 * closing it clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the fetch task and drops the pending track.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {
			case 2:
				LayoutInflater li =
						LayoutInflater
								.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				this.trackInfoView =
						li.inflate(
								R.layout
										.audio_track_info,
								null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(
								trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo =
												false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								showingTrackInfo =
										false;
							}
						})
						.create();
			case 3:
				dialog =
						new android.app
								.ProgressDialog(
								this);
				dialog.setMessage(
						getString(
								R.string
										.getting_track_info));
				dialog.setIndeterminate(
						true);
				dialog.setOnCancelListener(
						new DialogInterface
								.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								if (loadTask !=
										null) {
									loadTask.cancel(
											true);
									loadTask =
											null;
									pendingTrackItem =
											null;
									removeDialog(
											3);
								}
							}
						});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced into the action bar or removed; the refresh item is kept only when
	 * needRefresh, and refresh progress requested before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(
	                                   Menu menu) {
		MenuInflater inflater =
				getMenuInflater();
		inflater.inflate(
				R.menu
						.soundboard_list_options_menu,
				menu);
		if (shareInActionBar) {
			MenuItem shareAction =
					menu.findItem(
							R.id.share);
			if (shareAction != null) {
				shareAction
						.setShowAsAction(
								MenuItem
										.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction
							.setShowAsAction(
									MenuItem
											.SHOW_AS_ACTION_ALWAYS);
					shareAction
							.setIcon(
									R.drawable
											.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(
					R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem =
					menu.findItem(
							R.id
									.refresh);
			if (progressStartPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(
					R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,
				menu, true);
	}

	/**
	 * Reloads the banner into the content ad layout when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(
						R.id.contentAdLayout));
	}

	/**
	 * Stops playback when the activity ends for good; during a configuration change
	 * configurationRetained is set and the sound continues. Any info task is cancelled and the
	 * service reference dropped.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null &&
				!configurationRetained) {
			if (audioService.isPlaying()) {
				Intent stopIntent =
						new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService
										.getClass());
				startService(stopIntent);
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not marked handled go to the superclass; handled items return true.
	 */
	@Override
	public boolean onOptionsItemSelected(
	                                     MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id
					.goto_current_track:
				Toast.makeText(this,
						R.string
								.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			// Refresh saves the scroll position, rebuilds the playlist from resources and logs a
			// Refresh event.
			case R.id
					.refresh:
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio136469");
				handled = true;
				break;
			case R.id
					.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode
							repeatMode =
							Playlist.RepeatMode.
									ALL_TRACKS;
					setRepeatMode(repeatMode,
							null);
					handled = true;
				}
				break;
			case R.id
					.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode
							repeatMode =
							Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
							null);
					handled = true;
				}
				break;
			case R.id
					.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode
							repeatMode =
							Playlist.RepeatMode.
									ONE_TRACK;
					setRepeatMode(repeatMode,
							null);
					handled = true;
				}
				break;
			case R.id
					.share:
				String title = "";
				// Share text prefers the service's now-playing text, ignoring the no_track string,
				// with the URI added for remote items; otherwise the current playlist item's
				// label; and finally the listening_to string with the fallback app name.
				if (audioService != null &&
						audioService.isActive()) {
					String trackName =
							audioService.getNowPlayingText();
					if (trackName != null &&
							trackName.length() >
									0 &&
							!trackName.equals(
									getString(
											R.string
													.no_track))) {
						title =
								getString(
										R.string
												.listening_to,
										trackName);
					}
					AudioItem nowPlayingItem =
							audioService
									.getCurrentItem();
					if (nowPlayingItem !=
							null &&
							nowPlayingItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title +=
								nowPlayingItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					title =
							buildTrackLabel(playlist
									.getCurrentItem());
				}
				if (title.length() == 0) {
					title =
							getString(
									R.string
											.listening_to,
									AppNames.getName(this, fallbackStationId));
				}
				Intent intent =
						new Intent(
								Intent.ACTION_SEND);
				intent.setType(
						"text/plain");
				intent.putExtra(
						Intent.EXTRA_TEXT,
						title);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(
									audioService
											.getStopAction(),
									null,
									this,
									audioService
											.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id
					.shuffle_mode_on:
				Playlist.ShuffleMode
						shuffleMode =
						Playlist.ShuffleMode.
								SHUFFLE;
				break;
			case R.id
					.shuffle_mode_off:
				shuffleMode =
						Playlist.ShuffleMode.
								SEQUENTIAL;
				break;
			default:
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(
					item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * While playing, the stop action is sent unless the display rotation differs from the one at
	 * creation, e.g. created at ROTATION_0 and paused at ROTATION_90 keeps playing. The scroll
	 * position is saved and configurationRetained reset, so only a retain call after this pause
	 * protects playback in onDestroy.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null &&
				audioService.isPlaying()) {
			Display display =
					((WindowManager)
							getSystemService(
									Context
											.WINDOW_SERVICE))
							.getDefaultDisplay();
			if (display != null) {
				int currentRotation =
						display.getRotation();
				if (initialRotation ==
						currentRotation) {
					Intent pauseIntent =
							new Intent(
									audioService
											.getStopAction(),
									null,
									this,
									audioService
											.getClass());
					startService(pauseIntent);
				}
			}
		}
		saveListIndex();
		this.configurationRetained =
				false;
	}

	/**
	 * For dialog 2, each of the artist, album, year, stream and description sections is shown with
	 * its text, or hidden with its heading and divider when the text is null or empty. For dialog
	 * 3, the info task that suits pendingTrackItem is started.
	 */
	@Override
	protected void onPrepareDialog(int id,
	                               Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView !=
						null) {
					TextView titleText =
							(TextView) this.trackInfoView.
									findViewById(
											R.id.title_text);
					if (titleText != null) {
						String str =
								this.trackInfoTitle != null &&
										this.trackInfoTitle
												.length() >
										0 ?
										this.trackInfoTitle :
										getString(
												R.string
														.track_has_no_title);
						titleText.setText(
								str);
					}
					View artistHeading =
							this.trackInfoView.
									findViewById(
											R
													.id.artist_heading);
					View artistLine =
							this.trackInfoView.
									findViewById(
											R
													.id.artist_line);
					TextView artistText =
							(TextView)
									this.trackInfoView.
											findViewById(
													R
															.id.artist_text);
					if (this.trackInfoArtist !=
							null &&
							this.trackInfoArtist
									.length() >
									0) {
						if (artistHeading !=
								null) {
							artistHeading
									.setVisibility(
											View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine
									.setVisibility(
											View.VISIBLE);
						}
						if (artistText != null) {
							artistText
									.setText(
											this.trackInfoArtist);
							artistText
									.setVisibility(
											View.VISIBLE);
						}
					} else {
						if (artistHeading !=
								null) {
							artistHeading
									.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine
									.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText
									.setVisibility(View.GONE);
						}
					}
					View albumHeading =
							this.trackInfoView.
									findViewById(
											R
													.id.album_heading);
					View albumLine =
							this.trackInfoView.
									findViewById(
											R
													.id.album_line);
					TextView albumText =
							(TextView)
									this.trackInfoView.
											findViewById(
													R
															.id.album_text);
					if (this.trackInfoAlbum !=
							null &&
							this.trackInfoAlbum
									.length() >
									0) {
						if (albumHeading !=
								null) {
							albumHeading
									.setVisibility(
											View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine
									.setVisibility(
											View.VISIBLE);
						}
						if (albumText != null) {
							albumText
									.setText(
											this.trackInfoAlbum);
							albumText
									.setVisibility(
											View.VISIBLE);
						}
					} else {
						if (albumHeading !=
								null) {
							albumHeading
									.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine
									.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText
									.setVisibility(View.GONE);
						}
					}
					View yearHeading =
							this.trackInfoView.
									findViewById(
											R
													.id.year_heading);
					View yearLine =
							this.trackInfoView.
									findViewById(
											R
													.id.year_line);
					TextView yearText =
							(TextView)
									this.trackInfoView.
											findViewById(
													R
															.id.year_text);
					if (this.trackInfoYear !=
							null &&
							this.trackInfoYear
									.length() >
									0) {
						if (yearHeading !=
								null) {
							yearHeading
									.setVisibility(
											View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine
									.setVisibility(
											View.VISIBLE);
						}
						if (yearText != null) {
							yearText
									.setText(
											this.trackInfoYear);
							yearText
									.setVisibility(
											View.VISIBLE);
						}
					} else {
						if (yearHeading !=
								null) {
							yearHeading
									.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine
									.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText
									.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading =
							this.trackInfoView.
									findViewById(
											R
													.id.shoutcast_heading);
					View shoutcastLine =
							this.trackInfoView.
									findViewById(
											R
													.id.shoutcast_line);
					TextView shoutcastText =
							(TextView)
									this.trackInfoView.
											findViewById(
													R
															.id.shoutcast_text);
					if (this.trackInfoShoutcast !=
							null &&
							this.trackInfoShoutcast
									.length() >
									0) {
						if (shoutcastHeading !=
								null) {
							shoutcastHeading
									.setVisibility(
											View.VISIBLE);
						}
						if (shoutcastLine !=
								null) {
							shoutcastLine
									.setVisibility(
											View.VISIBLE);
						}
						if (shoutcastText !=
								null) {
							shoutcastText
									.setText(
											this.trackInfoShoutcast);
							shoutcastText
									.setVisibility(
											View.VISIBLE);
						}
					} else {
						if (shoutcastHeading !=
								null) {
							shoutcastHeading
									.setVisibility(View.GONE);
						}
						if (shoutcastLine !=
								null) {
							shoutcastLine
									.setVisibility(View.GONE);
						}
						if (shoutcastText !=
								null) {
							shoutcastText
									.setVisibility(View.GONE);
						}
					}
					View descrHeading =
							this.trackInfoView.
									findViewById(
											R
													.id.description_heading);
					View descrLine =
							this.trackInfoView.
									findViewById(
											R
													.id.description_line);
					TextView descrText =
							(TextView)
									this.trackInfoView.
											findViewById(
													R
															.id.description_text);
					if (this.trackInfoDescription !=
							null &&
							this.trackInfoDescription
									.length() >
									0) {
						if (descrHeading !=
								null) {
							descrHeading
									.setVisibility(
											View.VISIBLE);
						}
						if (descrLine !=
								null) {
							descrLine
									.setVisibility(
											View.VISIBLE);
						}
						if (descrText !=
								null) {
							descrText
									.setText(
											this.trackInfoDescription);
							descrText
									.setVisibility(
											View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView)
											this.trackInfoView
													.findViewById(
													R
													.id.scrollview);
							// The scroll is posted so it runs after layout, putting back the
							// offset saved in onSaveInstanceState.
							if (scrollView != null) {
								scrollView
										.post(new
												      Runnable() {
													      @Override
													      public final void run() {
														      scrollView.scrollTo(
																      0,
																      trackInfoScrollY);
													      }
												      });
							}
						}
					} else {
						if (descrHeading !=
								null) {
							descrHeading
									.setVisibility(View.GONE);
						}
						if (descrLine !=
								null) {
							descrLine
									.setVisibility(View.GONE);
						}
						if (descrText !=
								null) {
							descrText.
									setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem track =
					this.pendingTrackItem;
			if (track != null) {
				// Live streams are queried with StreamInfoTask2 unless their URL is the last one
				// that failed, in which case the empty result is shown at once; onError records
				// the failing URL for that check.
				if (track.type.isLiveStream()) {
					boolean needInfo =
							isNewBadHtml(track.uri);
					if (needInfo) {
						this.pendingTrackItem =
								track;
						StreamInfoTask2 streamInfoTask =
								new
										StreamInfoTask2(
										new
												StreamInfoTask2.DownloadListener(
												) {
													public void onError(
															String url,
															int errorCode) {
															lastBadHtml =
																	url;
													}

													public void onTrackInfo(
															TrackInfo2 result) {
														showTrackInfo(
																track,
																result);
													}
												});
						this.loadTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, TrackInfo2.empty());
					return;
				}
				this.pendingTrackItem =
						track;
				TrackInfoListener handler =
						new TrackInfoReceiver(this, track);
				// Asset tracks are opened from the app's assets under the playlist folder when one
				// is set, e.g. folder "sfx" and file "boom.mp3" open "sfx/boom.mp3". An
				// IOException clears the pending state, removes the progress dialog and shows a
				// toast.
				if (track.isAsset()) {
					AssetInfoTask assetInfoTask =
							new
									AssetInfoTask(
									handler);
					this.loadTask = assetInfoTask;
					try {
						String fileName = track.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{
								getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.loadTask = null;
						this.pendingTrackItem = null;
						if (this.handler !=
								null) {
							this.handler
									.post(new
											      Runnable() {
												      @Override
												      public final void run() {
													      removeDialog(3);
													      Toast.makeText(
															      Audio136469.this,
															      String.format(getString(
																      R.string
																		      .error_unable_to_load_file),
															      track.uri),
															      Toast
																	      .LENGTH_LONG).show();
												      }
											      });
						}
						return;
					}
				}
				// Any other track is queried with StreamInfoTask, which reports to a
				// TrackInfoReceiver.
				StreamInfoTask streamInfoTask =
						new
								StreamInfoTask(
								handler);
				this.loadTask = streamInfoTask;
				streamInfoTask.execute(
						new String[]{track.uri});
				return;
			}
			if (this.handler !=
					null) {
				this.handler.post(new
						                  Runnable() {
							                  @Override
							                  public final void run() {
								                  Toast.makeText(
										                  Audio136469.this,
										                  getString(
												                  R.string.
														                  unable_to_get_track_info),
										                  Toast
												                  .LENGTH_LONG)
										                  .show();
							                  }
						                  });
			}
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored repeat mode, the off entry by
	 * default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
	                                    Menu menu) {
		MenuItem repeatItem =
				menu.findItem(
						R.id
								.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu =
					repeatItem
							.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode
						repeatMode =
						getRepeatMode();
				int idToCheck =
						R.id
								.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						idToCheck =
								R.id
										.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToCheck =
								R.id
										.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkItem =
						repeatMenu
								.findItem(
										idToCheck);
				if (checkItem != null) {
					checkItem.setChecked(
							true);
				}
			}
		}
		return super.onPrepareOptionsMenu(
				menu);
	}

	/**
	 * Request codes 1 to 3 are the set-as-sound types from requestPermissionFor, mapped to sound
	 * types 1, 2 and 4; a denial does nothing. The pending request is cleared for every code,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length >
						0 &&
						grantResults[0] ==
								PackageManager.
										PERMISSION_GRANTED) {
					setTrackAsSound(this
							.pendingPermissionIndex,
							1);
				}
				break;
			case 2:
				if (grantResults.length >
						0 &&
						grantResults[0] ==
								PackageManager.
										PERMISSION_GRANTED) {
					setTrackAsSound(this
							.pendingPermissionIndex,
							2);
				}
				break;
			case 3:
				if (grantResults.length >
						0 &&
						grantResults[0] ==
								PackageManager.
										PERMISSION_GRANTED) {
					setTrackAsSound(this
							.pendingPermissionIndex,
							4);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode,
						permissions,
						grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Coming back to an expandable playlist refreshes ads and reads the manager's status: an
	 * EXPANDED list is expanded again, a SAVED one is reloaded with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio136469_PlaylistManager
							.readStatus(this);
			if (status ==
					PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status ==
					PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
			Bundle savedInstanceState) {
		super.onRestoreInstanceState(
				savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks the coming destroy as a configuration change so onDestroy leaves playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and refresh flags for onCreate to read back; the scroll
	 * offset is read from the live dialog view at this moment and kept in trackInfoScrollY.
	 */
	@Override
	public void onSaveInstanceState(
			Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(
					"GettingTrackInfo",
					pendingTrackItem);
		}
		// LastBad7Html is the key onCreate reads back into lastBadHtml.
		outState.putString("LastBad7Html",
				lastBadHtml);
		outState.putBoolean(
				"ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scrollView =
					trackInfoView
							.findViewById(
									R.id
											.scrollview);
			if (scrollView != null) {
				trackInfoScrollY =
						scrollView.getScrollY();
				outState.putInt(
						"TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString(
				"TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString(
				"TrackInfoArtist",
				trackInfoArtist);
		outState.putString(
				"TrackInfoYear",
				trackInfoYear);
		outState.putString(
				"TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString(
				"TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean(
				"StartProgressWhenActionReady",
				progressStartPending);
		outState.putBoolean(
				"NeedRefreshAction",
				needRefresh);
		outState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		outState.putString(
				"StatusText", statusText);
	}

	/**
	 * Binds the soundboard service unless bound or already requested, and registers the three
	 * local receivers; each receiver field is null only after onStop released it, so each is
	 * registered once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType =
				PodcastPreferences
						.getPlayerType(this);
		if (!serviceBound &&
				!serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent =
					new Intent(
							"com.lorvaza.sfxclashroyale.soundboard.action.START",
							null, this,
							SoundboardService
									.class);
			intent.putExtra(
					"com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
					1);
			bindService(intent,
					serviceConnection,
					Context
							.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver ==
				null) {
			IntentFilter filter = new IntentFilter(
					"com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(
					Intent
							.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new
							AudioServiceReceiver();
			if (audioServiceReceiver !=
					null) {
				localBroadcastManager
						.registerReceiver(
								audioServiceReceiver,
								filter);
			}
		}
		if (setRingtoneReceiver ==
				null) {
			IntentFilter filter = new IntentFilter(
					"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new
							SetRingtoneReceiver();
			if (setRingtoneReceiver !=
					null) {
				localBroadcastManager
						.registerReceiver(
								setRingtoneReceiver,
								filter);
			}
		}
		if (playlistManagerReceiver ==
				null) {
			IntentFilter filter = new IntentFilter(
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new
							PlaylistManagerReceiver();
			if (playlistManagerReceiver !=
					null) {
				localBroadcastManager
						.registerReceiver(
								playlistManagerReceiver,
								filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio136469_PlaylistManager
					.isSavingOrExpanding(
							this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Clearing serviceStartRequested lets the next onStart bind again.
			serviceStartRequested = false;
		}
		if (audioServiceReceiver !=
				null) {
			localBroadcastManager
					.unregisterReceiver(
							audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver !=
				null) {
			localBroadcastManager
					.unregisterReceiver(
							setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver !=
				null) {
			localBroadcastManager
					.unregisterReceiver(
							playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * An action bar colour of -1 is ignored, keeping the previous toolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int actionBarColor,
			int titleTextColor) {
		if (actionBarColor != -1) {
			this.toolbarColor =
					actionBarColor;
		}
	}

	/**
	 * Leaving through the home button sends the stop action while playing, except during a
	 * retained configuration change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null &&
				!configurationRetained) {
			if (audioService.isPlaying()) {
				Intent pauseIntent =
						new Intent(
								audioService
										.getStopAction(),
								null,
								this,
								audioService
										.getClass());
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the row saved by saveListIndex. With both playlist and service present it serves a
	 * pending auto-play: the AutoPlayTrack index, or track 0 for autoPlayPending, starts only if
	 * the service is stopped or paused on another playlist, so a list already under way is not
	 * restarted.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new
					PlaylistAdapter(
					this,
					this, this,
					playlist,
					R.layout
							.audio_list_row_audio136469);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)
					recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp =
				getPreferences(0);
		if (sp != null) {
			int index =
					sp.getInt(
							"listIndex", 0);
			if (layoutManager !=
					null) {
				layoutManager
						.scrollToPosition(
								index);
			}
		}
		if (playlist != null &&
				audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean forMainPlaylist =
						playlist.
								isSamePlaylist(audioService
										.getPlaylist());
				// For example, a stopped service plays the requested track, while a service paused
				// on this same playlist keeps its place.
				if (audioService.isStopped() || (audioService
						.isPaused() &&
						!forMainPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested index is consumed even when it did not start playback.
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean forMainPlaylist =
						playlist.
								isSamePlaylist(audioService
										.getPlaylist());
				if (audioService.isStopped() || (audioService
						.isPaused() &&
						!forMainPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard"
				.toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio136469_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reads the mode name setRepeatMode stored, OFF when none is stored; a stored name that is not
	 * a constant makes valueOf throw. The playlist and service fallbacks apply only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp =
				getSharedPreferences(
						"com.lorvaza.sfxclashroyale.SoundBoardActivity",
						0);
		if (sp != null) {
			repeatMode = Playlist.RepeatMode
					.valueOf(
							sp.getString(
									"REPEAT_MODE",
									Playlist.RepeatMode.OFF.
											name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode =
				Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.
						getShuffleMode();
			}
			shuffleMode =
					Playlist.ShuffleMode
							.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to the JSON file afterwards. A playlist holding only id, source, modes and class name is set
	 * as the manager's current playlist first, and the PLAYLIST_EXPANDED broadcast later returns
	 * the result. The refresh progress starts here and is ended by that broadcast or by an
	 * expansion error.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent(
						"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio136469_PlaylistManager
								.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio136469/playlist_589630_617121_136469";
		expander.source =
				Playlist
						.PlaylistSource.MANUAL;
		expander.shuffleMode =
				getShuffleMode();
		expander.repeatMode =
				getRepeatMode();
		expander.className =
				getClass().getName();
		Audio136469_PlaylistManager
				.setCurrentPlaylist(
				expander.build());
		expandIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio136469_track_files);
		expandIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio136469_track_titles);
		expandIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array
						.
								Audio136469_track_descriptions);
		expandIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio136469_track_types);
		expandIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio136469_playlist.json");
		expandIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		updateRefreshAction();
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with ours; its play
	 * state is not checked.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist
						.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Shows refresh progress by expanding the menu item's action view; when the menu is not built
	 * yet, progressStartPending keeps the request for onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		boolean needDelay;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.expandActionView(
							refreshMenuItem);
			needDelay = false;
		} else {
			needDelay = true;
		}
		progressStartPending =
				needDelay;
	}

	/**
	 * Collapses the progress view and drops any deferred request, so a later menu build does not
	 * show it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat
					.collapseActionView(
							refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * The intent carries only the file name, so the playlist is handed to the manager through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent service =
				new Intent(
						"com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.SAVE",
						null, this,
						Audio136469_PlaylistManager
								.class);
		service.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio136469_playlist.json");
		Audio136469_PlaylistManager
				.setCurrentPlaylist(
				playlist);
		startService(service);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M) {
			return Settings.System
					.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager)
						getSystemService(
								Context
										.
												TELEPHONY_SERVICE);
		return tm == null ||
				tm.getPhoneType() !=
						TelephonyManager
								.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the first fully visible row under listIndex in the activity's preferences, 0 when no
	 * row is fully visible, for refreshAdapter to scroll back to.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index =
					layoutManager
							.findFirstCompletelyVisibleItemPosition();
			if (index ==
					RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sp =
					getPreferences(0);
			if (sp != null) {
				SharedPreferences.Editor editor =
						sp.edit();
				if (editor != null) {
					editor
							.putInt(
									"listIndex",
									index);
					editor.commit();
				}
			}
		}
	}
}
