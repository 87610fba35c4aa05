/*
 * Drives a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService, keeping the list, seek bar, time labels and play/pause buttons in step with the
 * service's local broadcasts. The playlist is either built straight from resource arrays or, when
 * it can expand, obtained from a playlist manager service that loads, expands and saves it as JSON
 * and answers by broadcast. After such a broadcast the activity adopts the manager's current
 * playlist and hands it to the audio service. Context-menu picks set a track as a ringtone,
 * notification or alarm sound after write-settings and storage permission checks, share a
 * description, open a track-info dialog filled by background tasks, or drive caching. Binding and
 * receiver registration happen in onStart and are undone in onStop, while shuffle and repeat modes
 * persist in shared preferences and are reread each time they are needed.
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
import android.graphics.PorterDuff;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshAdapter passes the activity three times when it
 * builds the PlaylistAdapter.
 */
public class Audio150535 extends AndromoActivity
												implements View.OnClickListener, PlaylistAdapter.ItemClickListener ,
												PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks the index as unset; onCreate fills it from AppNames.getDefaultIndex, and the share
	 * paths use it to build the fallback listening_to text from the app name when no track text
	 * exists.
	 */
	int appNameId = -1;

	/**
	 * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int swatchColor;

	/**
	 * Text last put in the title label by setTrackTitle. It is saved across recreation, and
	 * several paths compare it with the no_track string to decide whether fresh now-playing text
	 * may overwrite it.
	 */
	private String statusText;

	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView currentTimeView, totalTimeView;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * autoPlayPending asks for track 0 to start once both the playlist and the service are
	 * available, and is cleared by whichever of onServiceConnected or refreshAdapter acts on it;
	 * retainingInstance is set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean autoPlayPending, retainingInstance;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
	 * priority over autoPlayPending and is reset to -1 once consumed, so a launch with value 3
	 * plays track 3 a single time.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The list shown on screen. When the service already holds the same playlist,
	 * onServiceConnected swaps this for the service's instance so the two share the current index
	 * and the shuffle order.
	 */
	private Playlist playlist;

	/**
	 * Service obtained through the binder's weak reference; it can stay non-null after a
	 * disconnect because onServiceDisconnected clears only audioBound.
	 */
	private AudioService audioService;

	/**
	 * Each receiver is created and registered with the local broadcast manager in onStart and
	 * unregistered and nulled in onStop; the null check in onStart keeps a receiver from being
	 * registered twice.
	 */
	private Audio150535.AudioServiceReceiver audioReceiver;
	private Audio150535.SetRingtoneReceiver ringtoneReceiver;
	private Audio150535.PlaylistManagerReceiver playlistReceiver;
	/**
	 * Ringtone request waiting on a permission step: type 1 is ringtone, 2 notification, 3 alarm,
	 * and the same number doubles as the permission request code. -1 in either field means nothing
	 * is pending; the grant, denial and cancel paths reset both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Read from PodcastPreferences in onStart; the service requests made by this screen pass
	 * player type 0 regardless of this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set while a bindService call is outstanding so onStart does not issue a second bind before
	 * onServiceConnected arrives; onStop clears it together with audioBound.
	 */
	private boolean audioBindPending = false;

	/**
	 * Track-info layout inflated when dialog 2 is first created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private android.view.View infoView;

	/**
	 * One Toast reused by showToast, so quick successive mode changes replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;


	/**
	 * True while the track-info dialog is meant to be visible; it is saved, and when restored it
	 * makes onCreate request the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's text, saved on recreation and reapplied after the
	 * description has been laid out.
	 */
	int infoScrollY;
	/**
	 * Field values for the info dialog, kept here so the dialog can be refilled after recreation;
	 * onPrepareDialog hides a section whose value is null or empty.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Track whose info is being fetched. It is saved as a parcelable so a recreated activity can
	 * start the fetch again when the progress dialog is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * Background info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask loadTask;
	/**
	 * Stream URL whose last info query failed with code -1 or -3; isNewBadHtml compares against it
	 * so the progress dialog shows empty info for that URL instead of querying it again. It
	 * survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;


	/**
	 * Gate both the context-menu entries and the matching handlers in onContextItemSelected; all
	 * three are initialised to true.
	 */
	private boolean alarmEnabled = true, notificationEnabled = true, ringtoneEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean showShareAction = false;

	/**
	 * When false, the share entry is not added to the track context menu, and a group 4 selection
	 * does nothing but report the item as consumed.
	 */
	private boolean shareEnabled = false;

	/**
	 * Non-null only when the menu was built with a refresh action; showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can replay it; saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * playlistExpandable means the playlist comes through the playlist manager rather than
	 * directly from resources; needRefreshAction keeps the refresh item in the menu. Both are
	 * saved across recreation.
	 */
	private boolean playlistExpandable, needRefreshAction;

	/**
	 * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
	 */
	private boolean audioBound = false;

	/**
	 * Starting colour values; changeColors replaces them when a colour is passed or the toolbar
	 * theme attribute resolves, and the indicators and controls are tinted with whatever these
	 * hold.
	 */
	private int activeColor = -1 ^ (1 << 29);
	private int inactiveColor = -1 ^ (1 << 29);

	/**
	 * Looked up lazily and reused; updatePlayPauseButtons makes exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Visibility the next blink tick applies to the current-time label before it flips the flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Cache sync task, cancelled in onStop so it does not outlive the visible screen.
	 */
	private Audio150535.CacheSyncTask cacheTask;
	/**
	 * Bound cache service and its binding flag; cachedFileExists and several context-menu actions
	 * use the bound service when present and fall back to intents otherwise.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoader cacheCallback;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Connection for the audio service. On connect it publishes the service, refreshes the
	 * controls, reconciles the two playlists and runs any pending auto-play, then repaints the
	 * mode indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the service returns a ServiceBinder; the reference inside it is
			// weak, which is why audioService is checked for null below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;
			updatePlayerUi();
			// A service that is paused on this screen's playlist restarts the blinking time label,
			// just as the Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			// Reconciles playlists: a non-empty service playlist that is the same as this one
			// replaces it so both share state, an empty or missing one receives this playlist, and
			// a different non-empty one is left alone.
			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						boolean playing = playlist.isSamePlaylist(audioPlaylist);
						if (playing) {
							playlist = audioPlaylist;
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
					}
					// An explicit track beats a pending start of track 0; both flags are cleared
					// so a later refreshAdapter does not start playback a second time.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the service reference and the playlist are kept as
			// they are.
			audioBound = false;
		}
	};

	/**
	 * Connection for the cache service: it selects the shared cache file and then asks for the
	 * per-screen cache file to be merged into it and deleted.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio150535_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The loader callback belongs to this binding, so it is dropped with it.
			cacheCallback = null;
		}
	};

	// Toggles the current time label while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing happens until the label has been looked up; the flag flips only on ticks
			// that actually change the label.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and moves the seek bar and time label; it
	 * reposts itself only while isPlaying is true, and it stops once onStop has cleared seekBar.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service reports none, and the label falls back to
					// 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text: the title plus a bracket of whichever of artist, album and year are
	 * present, then the URI appended when the item is shareable. Example: title "Horn", artist
	 * "A", album "B", not shareable gives "Horn (A, B)"; shareable with uri "u" gives "Horn (A, B)
	 * u". With no title only the URI is used, and a null item yields an empty description; the
	 * result is passed through the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false, hasAlbum = false, hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Commas go only between the parts present, so an artist and a year without an
				// album give "(A, year)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				boolean live = item.isShareable();
				if (live) {
					String description2 = item.uri;
					if (title.length() > 0) {
						description2 = title + " " + description2;
					}
					else {
						description2 = title + description2;
					}
					description = description2;
				}
				else {
					description = title;
				}
			}
			else {
				String location = item.uri;
				if (location != null && location.length() > 0) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);

	}

	/**
	 * Second permission step for setting a sound, after write-settings: external storage write
	 * permission. With the permission held it sets the sound at once; otherwise it requests it,
	 * first showing a rationale dialog when the system asks for one. The type value is the request
	 * code, so onRequestPermissionsResult can tell which sound to set.
	 */
	private void requestPermissionForType(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Both buttons share this listener, so any answer but OK drops the
							// pending request.
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio150535.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Types 1, 2 and 3 map to the ringtone, notification and alarm sound; another value
			// sets nothing but still clears the pending fields.
			switch (type) {
				case 1: {
					setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON if it is no older than
	 * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes the receiver expand the playlist from resources instead.
	 */
	private void startLoadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.LOAD",
			null, this, Audio150535_PlaylistManager.class);
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio150535_playlist.json");
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress shown
	 * while info is fetched. The framework builds each once and calls onPrepareDialog on every
	 * showDialog, so content is filled there, and removeDialog(3) discards the progress dialog
	 * after each fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Whichever way the dialog closes, showingTrackInfo is cleared so the
							// dialog is not shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the progress stops the fetch and forgets the item, so no late
						// callback opens the info dialog.
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pdialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog for id 2 and starts the fetch for id 3. Because the fetch starts here,
	 * preparing the progress dialog again after recreation starts it anew from the restored
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Content is written only while showingTrackInfo is set; otherwise the dialog
				// keeps what it last showed.
				if (showingTrackInfo) {
					if (infoView != null) {
						TextView textView;

						// The title row stays visible and shows a placeholder string when there is
						// no title.
						textView = (TextView) infoView.findViewById(R.id.title_text);
						if (textView != null) {
							textView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle :
								getString(R.string.track_has_no_title));
						}

						// Each optional section is a heading, a divider line and a text view; all
						// three are shown when the value is non-empty and set to GONE otherwise.
						// The album, year, shoutcast and description sections below repeat this
						// pattern.
						View artistHeading = infoView.findViewById(R.id.artist_heading);
						View artistLine = infoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
						if (infoArtist != null && infoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(infoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}


						View albumHeading = infoView.findViewById(R.id.album_heading);
						View albumLine = infoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
						if (infoAlbum != null && infoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(infoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}


						View yearHeading = infoView.findViewById(R.id.year_heading);
						View yearLine = infoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
						if (infoYear != null && infoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(infoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}


						View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
						if (infoShoutcast != null && infoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(infoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}


						View descriptionHeading = infoView.findViewById(R.id.description_heading);
						View descriptionLine = infoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
						if (infoDescription != null && infoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(infoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The saved scroll offset is applied in a posted runnable because
								// the description text must be laid out before the scroll view can
								// scroll that far.
								final ScrollView scrollView =
									(ScrollView) infoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, infoScrollY);
										}
									});
								}
							}
						}
						else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}
			case 3: {
				// Chooses how to fetch info: a live stream is queried with StreamInfoTask2 unless
				// its URL is the last one that failed, an asset file is read with AssetInfoTask,
				// and any other file is read with StreamInfoTask from its URI.
				AudioItem track = pendingItem;
				if (track != null) {
					if (track.type.isLiveStream()) {
						if (isNewBadHtml(track.uri)) {
							pendingItem = track;
							// Listeners hold the activity weakly, so a task finishing after the
							// activity is gone does nothing.
							StreamInfoTask2.DownloadListener listener = new Audio150535.TrackResultListener(this, track);
							StreamInfoTask2 task2 = new StreamInfoTask2(listener);
							loadTask = task2;
							task2.execute(new String[]{track.uri});
						}
						else {
							// A URL that already failed skips the network and shows the dialog
							// with empty stream data.
							showTrackInfo(track, TrackInfo2.empty());
						}
					}
					else {
						pendingItem = track;
						TrackInfoListener listener = new Audio150535.TrackInfoCallback(this, track);
						if (track.isAsset()) {
							AssetInfoTask task2 = new AssetInfoTask(listener);
							loadTask = task2;
							try {
								String location = track.uri;
								// Assets live under the playlist folder when it has one: folder
								// "sfx" and uri "a.mp3" open "sfx/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									location = folder + "/" + location;
								}
								AssetFileDescriptor afd = getAssets().openFd(location);
								task2.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Audio150535.ShowTrackRunnable(this, track));
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							loadTask = task;
							task.execute(new String[]{track.uri});
						}
					}
				}
				else {
					// With no item to look up, the progress dialog is removed and an error toast
					// shown, both posted to the main thread.
					if (mainHandler != null) {
						mainHandler.post(new Audio150535.TrackInfoErrorRunnable(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * True when the URL is non-null and differs from the last failed one; a null URL counts as not
	 * new.
	 */
	private boolean isNewBadHtml(String html) {
		boolean newUrl = false;

		if (html != null && !html.equals(lastBadHtml)) {
			newUrl = true;
		}

		return newUrl;
	}

	/**
	 * Can be called from a task callback: the task state is cleared at once and the dialog work is
	 * posted to the main thread, where the progress dialog is removed, the fields filled, the
	 * scroll reset and dialog 2 shown.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
		loadTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(track, trackInfo);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a stream. Real info makes the title the item title, two line
	 * breaks and the current song, and builds the shoutcast block from status, current and unique
	 * listeners, peak and max listeners and bitrate, one per line. The empty marker is detected by
	 * identity with TrackInfo2.empty(). Artist, album and year are cleared, and the description
	 * comes from the item.
	 */
	private void fillTrackInfo(AudioItem track, TrackInfo2 trackInfo) {
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSep = System.getProperty("line.separator");
			infoTitle = trackInfo.getSongTitle().length() > 0 ?
				track.title + lineSep + lineSep + trackInfo.getSongTitle() :
				track.title;
			// A status of 0 reads as offline, any other value as online.
			shoutcast = getString(trackInfo.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSep + getString(R.string.metadata_current_listeners,
				trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
				+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep
				+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep
				+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			infoTitle = track.title;
			shoutcast = "";
		}
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = track.description;
	}

	/**
	 * Applies a shuffle mode to the screen's playlist and to the service's playlist, saves it
	 * under PLAYLIST_MODE and optionally shows a toast. When both are the same instance, the two
	 * assignments hit one object.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// The service copies the screen's shuffle order when it has no items or the same
			// count, so both play in one order. Example: 10 items on each side copy the order,
			// while 10 against 8 makes the service shuffle on its own.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null
					&& (audioPlaylist.items == null || audioPlaylist.items.size() == 0
					|| playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
					audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				// commit writes synchronously, so savedShuffleMode read right afterwards sees the
				// new value.
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sequential resets the icon and dims it with inactiveColor; shuffle keeps the icon and uses
	 * activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int colorId = 0;
			switch (mode) {
				case SEQUENTIAL: {
					indicatorShuffle.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveColor;
					break;
				}
				case SHUFFLE: {
					colorId = activeColor;
					break;
				}
				default: {
					indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicatorShuffle.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern for repeat: service, screen playlist, indicator, then REPEAT_MODE in
	 * preferences and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * A colour of -1 means take the active colour from the toolbar theme; otherwise the given
	 * colour is used. The inactive colour is derived from the active one through the theme when
	 * the attribute resolves, and equals it otherwise. Transport controls and time labels take the
	 * active colour, while the shuffle and repeat indicators start inactive until their update
	 * methods recolour them.
	 */
	private void changeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int parent = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (parent != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, parent), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Off uses the plain icon, dimmed; repeat-one switches to its own icon with the active colour;
	 * repeat-all uses the plain icon with the active colour, which the call after the switch
	 * applies last.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int colorId = 0;
			switch (mode) {
				case OFF: {
					indicatorRepeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					indicatorRepeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = activeColor;
					break;
				}
				case ALL_TRACKS: {
					indicatorRepeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(
						ThemeUtils.getAttrColor(Audio150535.this,
							R.attr.colorPrimary));
					colorId = activeColor;
					break;
				}
				default: {
					indicatorRepeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicatorRepeat.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The indicators follow the saved preferences rather than the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(savedShuffleMode());
		updateRepeatIndicator(savedRepeatMode());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for the ringtone type a device with a phone radio; each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtoneOfType(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				boolean playing = playlist.isValidIndex(index);
				if (playing) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!canUseMobileRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			}
		}
		else {
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The one listener handles both buttons and tells them apart by its which argument; a cancel
	 * by back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The label is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * False when no cache service is bound or the name is empty; otherwise it checks the file at
	 * the service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping the current track when both lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// If the service is on the list being replaced, only the position is carried over;
				// if not, the new list must be the same playlist as the service's, or the service
				// is left untouched.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item it is
					// playing; otherwise the playing item is searched for in the new list, first
					// as an item and then by URI. Example: playing uri "b" while the service index
					// points elsewhere, with "b" at 3 in the new list, gives a current index of 3.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback offset so handing over the new list does not restart the
				// track.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Starts playback of one row: moves the playlist cursor, hands the playlist to the service and
	 * sends a play intent with the index. Without an item from the adapter or a service reference
	 * only the cursor moves. trackTitleView is reset so the next title update looks the view up
	 * again, and the service is bound if it is not bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				trackTitleView = null;
				if (!audioBound) {
					audioBindPending = true;
					bindService(serviceIntent,
						audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Current-time label, looked up once and cached like the total-time label.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three sound types.
	 */
	private String ringtoneTypeName(int type) {
		int id = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state.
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

	/**
	 * Rebuilds the playlist from resource arrays through the playlist manager. The expander,
	 * carrying the saved modes and this class name, is set as the manager's current playlist
	 * before the service starts, and the intent carries the arrays of files, titles, descriptions
	 * and types, the JSON name and a request to save afterwards. Refresh progress shows until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio150535_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio150535/playlist_589630_617121_150535";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = savedShuffleMode();
		expander.repeatMode = savedRepeatMode();
		expander.className = getClass().getName();
		Audio150535_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio150535_track_files);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio150535_track_titles);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio150535_track_descriptions);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio150535_track_types);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
			"Audio150535_playlist.json");
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Shows the playlist: builds the adapter on first use or swaps its playlist, scrolls to the
	 * row saved by saveListState, then runs a pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio150535));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(0);
		if (sp != null) {
			// The position comes from the activity's own preferences, separate from the named ones
			// used for modes; 0 when nothing was saved.
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}


		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean match =
						playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts only when the service is stopped or paused on a different
					// playlist, so playback already running is not interrupted; the request is
					// dropped either way.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !match)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending) {
					boolean match = playlist.isSamePlaylist(
						audioService.getPlaylist());
					if (audioService.isStopped() ||
						(audioService.isPaused() && !match)) {
						playTrackAt(0);
					}
				}
				else {
					// Nothing was pending, so the flags are left as they are.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named private preferences that hold REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorvaza.sfxclashroyale.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name wins, defaulting to OFF; the fallback to the playlist's or service's mode is
	 * reached only when the preferences object is null. A stored name unknown to the enum makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode mode = null;
		if (sp != null) {
			String saved = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Shuffle counterpart of savedRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (sp != null) {
			String saved = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return  getString(R.string.Audio150535_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return  "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return  false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Request 50 is the return from the system write-settings screen; if writing is now allowed
	 * and a request is pending, it moves on to the storage permission step, otherwise it drops the
	 * request. The base class still receives every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				boolean granted = canWriteSettings();
				if (granted) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestPermissionForType(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
	 * current index, or index 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
						intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
						startService(intent);
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio150535");
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent next = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(next);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent next = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(next);
					}
					break;
				}

				// With the service on this playlist the service skips; otherwise only the list
				// cursor moves and the list redraws, without starting playback.
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				// Toggles between sequential and shuffle, starting from the saved mode.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = savedShuffleMode();
					String shuffleMsg;
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						mode = Playlist.ShuffleMode.SHUFFLE;
						shuffleMsg = getString(R.string.audio_shuffle_is_on);
					}
					else {
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						shuffleMsg = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(mode, shuffleMsg);
					break;
				}

				// Cycles off, repeat one, repeat all and back to off, each step with a toast.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = savedRepeatMode();
					switch (mode) {
						case OFF: {
							String repeatMsg = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMsg);
							break;
						}
						case ONE_TRACK: {
							String repeatMsg = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMsg);
							break;
						}
						case ALL_TRACKS: {
							String repeatMsg = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, repeatMsg);
							break;
						}
					}
					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * The group id carries the action and the item id the row position: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. The ringtone entry is offered only on devices with a phone
	 * radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					boolean canUse = canUseMobileRingtone();
					if (canUse) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches context actions by group id, with the item id as the playlist position; an item
	 * id of -1 goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Info: the item becomes pending and the progress dialog is shown, whose preparation
		// starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		// For the sound groups, write-settings permission comes first; when it is missing, the
		// system settings screen is offered and the flow resumes in onActivityResult. A disabled
		// group breaks out and still reports the item as handled.
		switch (groupId) {
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(1, itemId);
					}
					else {
						requestSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(2, itemId);
					}
					else {
						requestSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(3, itemId);
					}
					else {
						requestSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// The share text comes from describeItem, with the app-name text as
							// fallback.
							String text = describeItem(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									AppNames.getName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Download and play: the play intent carries the track index, player type, playlist
			// id, manager prefix, title and a PendingIntent that reloads the playlist file, each
			// PendingIntent with its own request code from RequestCodes.next. The wrapped play
			// intent travels with the download, to the bound cache service or inside a DOWNLOAD
			// intent.
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
							Audio150535_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
						}
						Intent loadIntent = Audio150535_PlaylistManager.createLoadIntent(this,
							"Audio150535_playlist.json");
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, service);
							}
							else {
								Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio150535");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			// Queues a download without playback, through the bound service or an intent.
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(track.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the item is still reported as
			// handled.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both start the row.
			case 14:
			case 15: {
				playTrackAt(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio150535");
				return true;
			}
			// Pause and stop act only when the service is on this playlist and the row is its
			// current track.
			case 16: {
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			// Restart from zero: the current track is seeked to 0 and its cached progress reset,
			// while another row only has its cached progress reset, which needs the cache service.
			// The list redraws when anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service or a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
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
	 * Sets up the controls and list, restores dialog and refresh state, reads the auto-play extra,
	 * then obtains the playlist: directly from resources when it cannot expand, or through the
	 * playlist manager when it can. Finally it points the volume keys at the music stream, loads
	 * the banner, records the rotation and applies theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio150535_activity_title);

		// audio_main includes the controls directly (a LinearLayout); only a ViewStub is inflated here.
		View controlsView = findViewById(R.id.music_controls);
		ViewStub placeHolder = (controlsView instanceof ViewStub) ? (ViewStub) controlsView : null;
		if (placeHolder != null) {
			placeHolder.setLayoutResource(R.layout.music_controls);
			placeHolder.setInflatedId(-1);
			View controlView = placeHolder.inflate();
			if (controlView == null ) {
				placeHolder.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			// appNameId holds the index from AppNames.getAppNameIndex, which is later passed to
			// AppNames.getAppName.
			appNameId = AppNames.getDefaultIndex(this);
		}

		// Set when a pending info fetch is being restored, so the playlist load below asks for
		// fresh data.
		boolean restoringLastState = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringLastState = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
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
			// The auto-play index is read from the launching intent on each creation.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, for example after rotation, no new
		// request is sent and its broadcast delivers the playlist; on a fresh start the flags are
		// recomputed, and progress is shown when it is expanding.
		boolean managed = Audio150535_PlaylistManager.isLoadingOrExpanding(this);
		if (!managed) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio150535_track_types, R.array.Audio150535_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds (86,400,000); dropped to 0 while track info is shown or
				// being fetched.
				long maxAge = 86400000;
				if (showingTrackInfo || restoringLastState) {
					maxAge = 0;
				}
				startLoadPlaylist(maxAge);
			}
			else {
				// A playlist that cannot expand is built straight from the resource arrays with
				// the saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio150535/playlist_589630_617121_150535";
				Playlist.PlaylistExpander loaded = expander.withResources(this,
					R.array.Audio150535_track_files, R.array.Audio150535_track_titles,
					R.array.Audio150535_track_descriptions, R.array.Audio150535_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = savedShuffleMode();
				loaded.repeatMode = savedRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio150535_track_types, R.array.Audio150535_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean pending = Audio150535_PlaylistManager.isExpanding(this);
			if (pending) {
				showRefreshProgress();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		changeColors(-1);
	}

	/**
	 * Share is removed unless showShareAction is set; refresh is kept only when needRefreshAction
	 * is set, and refresh progress requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Cancels a running info fetch; unbinding and receiver removal already happened in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}


		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so the base class also sees them; the repeat items
	 * count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				Intent intent = null;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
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

			// The list position is saved before expansion so refreshAdapter can scroll back to it.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio150535");
				handled = true;
				break;
			}

			case R.id.share: {
				String text = "";

				// With an active service: the now-playing text unless it is empty or equal to
				// no_track, then the current item's URI when it is shareable. Example: text T and
				// uri u give the listening_to text for T, a space, then u.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
						title = "";
					}

					if (title.length() > 0) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isShareable()) {
						String text2 = current.uri;
						if (text.length() > 0) {
							text2 = text + " " + text2;
						}
						else {
							text2 = text + text2;
						}
						text = text2;
					}
				}
				else {
					// Without an active service the local current item is described instead.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem current = playlist.getCurrentItem();
						text = describeItem(current);
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
						AppNames.getName(this, appNameId));
				}


				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				handled = false;
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				handled = false;
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.repeat_mode_off: {
				handled = false;
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				handled = false;
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				handled = false;
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}


		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Ticks the submenu entries matching the saved shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode saved = savedShuffleMode();
				MenuItem selected = shuffleMenu.findItem(
					saved == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}


		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode saved = savedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (saved) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem selected = repeatMenu.findItem(id);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from requestPermissionForType, and the index saved then
	 * selects the track. The pending fields are cleared for every outcome, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}


			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row (0 when none) and, with a playlist, the player state and
	 * current track, in the activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sp = getPreferences(0);
			if (sp != null) {
				SharedPreferences.Editor e = sp.edit();
				if (e != null) {
					e.putInt("listIndex", index);
					if (playlist != null) {
						e.putString("playerState", (audioService != null ? audioService.getState() : AudioService.State.Stopped).name());
						int currentTrack = playlist.getCurrentIndex();
						e.putInt("currentTrack", currentTrack);
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * For a manager-backed playlist, reads the manager's status on return: EXPANDED triggers a new
	 * expansion, SAVED a load with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio150535_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate. The scroll offset is read from the live view only while
	 * the info dialog shows; otherwise the last stored field value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (infoView != null) {
				View view = infoView.findViewById(R.id.scrollview);
				if (view != null) {
					infoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start, registers the three receivers and refreshes the
	 * controls. Binding completes later; playlist sync and auto-play happen in onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter f = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			f.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			f.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			f.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio150535.AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, f);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio150535.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter f = new IntentFilter("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio150535.PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, f);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
	 * the cache task, unbinds, unregisters the receivers, drops cached views and collapses refresh
	 * progress. Clearing seekBar also stops the seek updater from reposting.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio150535_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindPending = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot is set before SAVE is
	 * started.
	 */
	private void savePlaylist() {
		Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.SAVE",
			null, this, Audio150535_PlaylistManager.class);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio150535_playlist.json");
		Audio150535_PlaylistManager.setCurrentPlaylist(playlist);
		startService(expandIntent);
	}

	/**
	 * A swatch of -1 means none; the body colour goes to changeColors, which treats -1 as the
	 * theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int body) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}

		changeColors(body);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void showToast(String toast) {
		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The first tick is posted after the timer's delay; the running flag keeps a second chain from
	 * starting.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			BlinkTimer timer = blinkTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.delay);
				timer.running = true;
			}
		}
	}

	/**
	 * Removes the pending tick and leaves the label visible; nothing happens while the label has
	 * not been looked up.
	 */
	private void stopProgressUpdates() {
		if (blinkTimer != null && currentTimeView != null) {
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}

	/**
	 * Before API 23 write-settings is not a runtime permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= 23) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * False only when the device reports no phone radio; a missing telephony service counts as
	 * usable.
	 */
	private boolean canUseMobileRingtone() {
		boolean can = true;
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				can = false;
			}
		}

		return can;
	}

	/**
	 * With no refresh item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Records the pending request and, on OK, opens the system screen that allows writing settings
	 * for this package with request code 50, continued in onActivityResult.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
								"package:com.lorvaza.sfxclashroyale"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Refreshes the controls from the service. When the service is on this playlist, the seek bar
	 * is enabled, sized to the duration and set to the position, the title is filled when missing
	 * or no_track, the updater starts while playing, and a seek listener is installed. Otherwise
	 * everything resets to 0:00 and no_track, blinking stops and the list redraws.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					value = audioService.getDuration();
					if (value != -1) {
						setTotalTimeText(TimeFormatter.format(value));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar s, int p, boolean f) {
						if (f) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(p);
								}
								setCurrentTimeText(TimeFormatter.format(p));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar s) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar s) {
					}
				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressUpdates();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pause shows only while playing this playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean value;
		if (playing && isPlayingThisPlaylist()) {
			value = true;
		}
		else {
			value = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (value) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (value) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring them while the service is on another
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
				String type = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.State; an unknown or missing value
				// makes valueOf throw.
				AudioService.State state = AudioService.State.valueOf(type);

				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					// Stopped clears a shown title to empty but leaves no_track in place.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopProgressUpdates();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					// Playing refreshes the whole bar and stops the blink; Paused starts the
					// blinking time label.
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default: {
						break;
					}
				}
				// Rows reflect the play state, so the list redraws after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track; while stopped, a real title is blanked instead of
				// replaced.
				String nowPlaying = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles manager results. Loaded and expanded playlists replace the screen's playlist, take
	 * the saved modes, are synced into the service and shown; a failed load falls back to
	 * expansion, and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no playlist
				// or the same one as the old screen playlist, so audioService is non-null whenever
				// it is true.
				boolean playing = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						playing = true;
					}
				}
				Playlist.RepeatMode repeatMode = savedRepeatMode();
				Playlist.ShuffleMode shuffleMode = savedShuffleMode();
				Playlist managedPlaylist = Audio150535_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// A loaded playlist is saved back through the manager right away.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						playing = true;
					}
				}
				Playlist.RepeatMode repeatMode = savedRepeatMode();
				Playlist.ShuffleMode shuffleMode = savedShuffleMode();
				Playlist managedPlaylist = Audio150535_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					playlist = managedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio150535");
	}

	/**
	 * Delivers stream info to showTrackInfo through a weak reference, so a task finishing after
	 * the activity is gone does nothing.
	 */
	static class TrackResultListener implements StreamInfoTask2.DownloadListener {
		private final WeakReference<Audio150535> weak;
		private final AudioItem item;

		TrackResultListener(Audio150535 activity, AudioItem item) {
			weak = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			Audio150535 activity = weak.get();
			if (activity != null) {
				activity.showTrackInfo(item, info);
			}
		}

		@Override
		public void onError(String url, int errorCode) {
			// Only -3 and -1 keep the url, so that stream is not queried again.
			Audio150535 activity = weak.get();
			if (activity != null && (errorCode == -3 || errorCode == -1)) {
				activity.lastBadHtml = url;
			}
		}
	}

	/**
	 * File info callback: closes the progress dialog, fills the info fields from the file's tags
	 * and the item, then shows dialog 2 with the scroll reset.
	 */
	static class TrackInfoCallback implements TrackInfoListener {
		private final WeakReference<Audio150535> weak;
		private final AudioItem item;

		TrackInfoCallback(Audio150535 activity, AudioItem item) {
			weak = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			Audio150535 activity = weak.get();
			if (activity != null) {
				// A file's own tags fill artist, album and year (empty when unreadable).
				activity.removeDialog(3);
				activity.loadTask = null;
				activity.pendingItem = null;
				activity.infoTitle = item.title;
				activity.infoArtist = info != null ? info.artist : "";
				activity.infoAlbum = info != null ? info.album : "";
				activity.infoYear = info != null ? info.year : "";
				activity.infoShoutcast = "";
				activity.infoDescription = item.description;
				activity.infoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}
	}

	/**
	 * Posted when there is no track to look up; removes the progress dialog and shows an error
	 * toast.
	 */
	static class TrackInfoErrorRunnable implements Runnable {
		private final WeakReference<Audio150535> weak;

		TrackInfoErrorRunnable(Audio150535 activity) {
			weak = new WeakReference<>(activity);
		}

		@Override
		public void run() {
			Audio150535 activity = weak.get();
			if (activity != null) {
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.error_could_not_get_track_info,
					Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened; shows the dialog with empty stream info.
	 */
	static class ShowTrackRunnable implements Runnable {
		private final WeakReference<Audio150535> weak;
		private final AudioItem item;

		ShowTrackRunnable(Audio150535 activity, AudioItem item) {
			weak = new WeakReference<>(activity);
			this.item = item;
		}

		@Override
		public void run() {
			Audio150535 activity = weak.get();
			if (activity != null) {
				activity.showTrackInfo(item, TrackInfo2.empty());
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads; doInBackground reads these fields
		 * off the main thread.
		 */
		Audio150535 audio;

		@Override
		protected final Object doInBackground(Object[] array) {
			boolean changed = false;
			if (audio.playlist != null && audio.cacheService != null) {
				// canRead comes from NetworkState.isWifi and canDownload from isConnected; when
				// canRead is false a cached file counts as missing.
				boolean canRead = NetworkState.isWifi();
				boolean canDownload = NetworkState.isConnected();
				if (audio.audioService != null) {
					boolean playing = audio.playlist.isSamePlaylist(
						audio.audioService.getPlaylist());
					AudioItem current = playing ?
						audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String handle = item.uri;
						boolean currentTrack = item.isSameAs(current);
						if (audio.cacheService.hasItem(handle)) {
							CacheItem cacheInfo =
								audio.cacheService.getCacheItem(handle);
							// Saved items whose file is gone lose the saved flag; downloaded items
							// become saved when the file exists and return to NONE otherwise.
							if (cacheInfo.saved) {
								boolean exists = canRead && audio.cachedFileExists(cacheInfo.fileName);
								if (!exists) {
									audio.cacheService.setItemSaved(handle, false);
									changed = true;
								}
							}
							else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = canRead && audio.cachedFileExists(cacheInfo.fileName);
								if (exists) {
									audio.cacheService.setItemSaved(handle, true);
								}
								else {
									audio.cacheService.setItemStatus(handle, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheInfo.state;
							// Queued items are handed to the download queue again only when
							// connected, cacheable and not a live stream.
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									audio.cacheService.queueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) && (!playing || !currentTrack)) {
								audio.cacheService.setItemStatus(handle,
									CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track takes its status from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (playing) {
							if (currentTrack) {
								AudioCacheService service = null;
								CacheItem.CacheState state = null;
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										service = audio.cacheService;
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										service = audio.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
									service.setItemStatus(handle, state);
									changed = true;
								}
								else if (audio.audioService.isPaused()) {
									service = audio.cacheService;
									state = CacheItem.CacheState.PAUSED;
									service.setItemStatus(handle, state);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the file checks run.
					int count = audio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String handle = item.uri;
						if (audio.cacheService.hasItem(handle)) {
							CacheItem cacheInfo =
								audio.cacheService.getCacheItem(handle);
							if (cacheInfo.saved) {
								boolean exists = canRead && audio.cachedFileExists(cacheInfo.fileName);
								if (!exists) {
									audio.cacheService.setItemSaved(handle, false);
									changed = true;
								}
							}
							else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = canRead && audio.cachedFileExists(cacheInfo.fileName);
								if (exists) {
									audio.cacheService.setItemSaved(handle, true);
								}
								else {
									audio.cacheService.setItemStatus(handle, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any cache entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task finished without being cancelled and something
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;
			if (!isCancelled() && changed.booleanValue()) {
				if (audio.recyclerView != null) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
