/*
 * Keeps one audio cache map per named cache file and coordinates the background services that
 * download, save, load and update it, talking to them through local broadcasts. A download request
 * marks the item QUEUED, starts FileDownloader and takes one share of a foreground notification.
 * FileDownloaderReceiver then turns the downloader's broadcasts into map status changes and relays
 * them to the app. When the last share is released, the map is saved if it changed and the
 * foreground state is dropped. Switching caches saves the current map through AudioCacheSaver and
 * fills the next one through AudioCacheLoader. A static registry hands maps to those services by
 * file name, and the saving and loading file-name fields stop duplicate requests from starting.
 */
package com.lorvaza.sfxclashroyale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistLoader by forwarding item queries and setters to whichever map cacheMap holds
 * at the time, so callers never deal with cache switching.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Assigned in onCreate and used for every outgoing broadcast and every receiver registration,
	 * so nothing here may broadcast before onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Keys (source URIs) of downloads that hold a share of the foreground state. The set is
	 * created on first add and reset to null once it empties, so isPending treats null as an empty
	 * set.
	 */
	private Set<String> pendingDownloads;


	/**
	 * Optional second listener that gets each status change after the STATUS_CHANGE broadcast has
	 * gone out.
	 */
	private PlaylistLoader.ItemStatusListener statusListener;

	/**
	 * Name of the cache file the current cacheMap belongs to. It is empty until selectCache or
	 * switchCache sets it, and download tags every request with it.
	 */
	private String currentFileName = "";
	/**
	 * Cache file whose save is in flight. startSaver refuses to start a second save of the same
	 * name, and every saver reply for this name resets it to empty.
	 */
	private String savingFileName;
	/**
	 * Cache file whose load is in flight, which loadCache uses to avoid starting the same load
	 * twice. Loader replies reset it to empty, except a merge-and-delete LOADED.
	 */
	private String loadingFileName;
	/**
	 * A load to run once the in-flight save finishes. The saver receiver starts it, and loadCache
	 * clears it when it starts the same file itself.
	 */
	private String pendingLoadFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Number of outstanding foreground shares. download adds one per started download, and each
	 * terminal broadcast for our file or a pending key removes one. It is clamped at zero, and
	 * reaching zero saves the cache if it changed and stops the foreground.
	 */
	private int activeDownloadCount;
	/**
	 * Compared with lastSaveTime by hasChangedSinceSave. For example, a status change at 5000 ms
	 * and a save at 4000 ms mean the map is unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Attached to every map the service adopts. Each status change stamps lastChangeTime so the
	 * next saveIfChanged writes the map, and it broadcasts the new state's enum name together with
	 * the file key.
	 */
	private PlaylistLoader.ItemStatusListener itemStatusListener = new PlaylistLoader.ItemStatusListener() {
		@Override
		public void onItemStatusChanged(String fileName, CacheState newState) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.STATUS", newState.name());
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(intent);
			if ( statusListener != null ) statusListener.onItemStatusChanged(fileName, newState);
		}
	};

	/**
	 * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast that
	 * carries the localized unable-to-delete message with the path.
	 */
	private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String fileName, String filePath, boolean result) {
			if ( result ) {
				broadcastDeleted(fileName, filePath);
			} else {
				broadcastFileError(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Initial map, created with the delete callback. onCreate attaches the status listener, and
	 * switchCache or the loader receiver may later replace it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

	/**
	 * Process-wide registry of maps keyed by cache file name. It is created lazily on the first
	 * register, and because it is a ConcurrentHashMap, lookups from other threads see a consistent
	 * table.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Stores a map under a file name, or removes the entry when the map is null. Null or empty
	 * names are ignored, so the empty currentFileName is never registered.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if ( fileName != null && fileName.length() > 0 ) {
			if ( cacheMaps == null ) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if ( cacheMaps != null ) {
				if ( cacheMap != null ) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap findCacheMap(String fileName) {
		if ( fileName != null && fileName.length() > 0 && cacheMaps != null ) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Saves the current map under currentFileName only when a status change came after the last
	 * completed save.
	 */
	private void saveIfChanged() {
		if ( hasChangedSinceSave() ) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Records in the service's private preferences, under "notfound_" plus the name, that this
	 * cache file has been merged away or was missing. mergeAndDelete reads the same key so it
	 * skips that file next time.
	 */
	private static void markNotFound(Context c, String fileName) {
		if ( fileName != null && fileName.length() > 0 ) {
			SharedPreferences sp = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if ( sp != null ) {
				SharedPreferences.Editor editor = sp.edit();
				if ( editor != null ) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is registered under that name first
	 * for the saver to find. A repeat request for the file already being saved is dropped until
	 * the saver answers.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if ( fileName != null && fileName.length() > 0 && cacheMap != null ) {
			if ( ! fileName.equals(savingFileName) ) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(fileName, cacheMap);
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);

				// Set before the saver starts, so the saver receiver recognizes the reply for this
				// name and ignores any reply for another name.
				savingFileName = fileName;

				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * If no map is registered under the new name, a fresh map is created, registered and filled
	 * asynchronously by the loader. Otherwise the registered map gets this service's callbacks
	 * and, with merge, takes in the current map's items before it becomes current. Either way
	 * currentFileName moves to the new name.
	 */
	private void switchCache(String newCacheFileName, boolean merge) {
		AudioCacheMap c = findCacheMap(newCacheFileName);
		if ( c == null ) {
			cacheMap = new AudioCacheMap(mapDeleteCallback);
			cacheMap.itemStatusListener = itemStatusListener;
			registerCacheMap(newCacheFileName, cacheMap);
			// The new map stays empty until the loader answers with LOADED, and that reply comes
			// back through switchCache with merge.
			loadCache(newCacheFileName);
		} else {
			c.deleteCallback = mapDeleteCallback;
			c.itemStatusListener = itemStatusListener;
			if ( merge ) {
				// Merging a map into itself is skipped, which happens when the registered map is
				// already the current one.
				if ( ( cacheMap != null ) && ( c != cacheMap ) ) {
					c.mergeFrom(cacheMap);
				}
			}
			cacheMap = c;
		}
		currentFileName = newCacheFileName;
	}

	private boolean hasChangedSinceSave() {
		return ( lastChangeTime > lastSaveTime );
	}

	/**
	 * Built once and reused, so each progress update changes the same builder. The channel id
	 * "audio_cache" matches the channel onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return( notificationBuilder );
	}

	/**
	 * Always attempts a save, whether or not anything changed. A null or empty name, or a save of
	 * the same name already in flight, makes it a no-op.
	 */
	private void saveCache(String cacheFileName) {
		startSaver(cacheFileName, cacheMap);
	}

	/**
	 * Set semantics mean a key announced both by download and by a DOWNLOADING broadcast is held
	 * only once.
	 */
	private void addPendingDownload(String key) {
		if ( pendingDownloads == null ) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wraps this service on every bind, so bound clients call the PlaylistLoader
		// methods directly.
		return new ServiceBinder<>(this);
	}

	/**
	 * Handles AudioCacheUpdater's replies for downloads that were written into another cache file.
	 * A SAVED reply fires the optional autoplay intent and relays DOWNLOADED. Every reply for a
	 * pending key also releases that key's foreground share.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.PATH");
					// check for autoplay
					if (intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}
					// Only keys in pendingDownloads own a share of activeDownloadCount. Other keys
					// just get the DOWNLOADED relay, so the count cannot be decremented twice.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloadCount--;
						// With two pending downloads the count is 2: the first release leaves 1,
						// and the second reaches 0, which saves the map if it changed and removes
						// the notification.
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Consumes FileDownloader broadcasts. It acts on a download when the download was tagged with
	 * the current cache file name, or when the current map already has the URI. DOWNLOADED is also
	 * forwarded to the updater when it belongs to another cache file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {

			String action = intent.getAction();

			final String cacheFileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.AUDIO_CACHE_FILENAME");

			// The downloader echoes back the cache file name that download placed in the request.
			// A mismatch means the cache was switched while the download ran.
			boolean ourFileName = ( cacheFileName != null && cacheFileName.equals(currentFileName) );

			if ("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
				// Marking the item pending here lets the later terminal broadcast find it in
				// pendingDownloads. This path does not touch activeDownloadCount, which only
				// download increments.
				if ( fromUri != null && fromUri.length() > 0 && ( ourFileName || cacheMap.hasItem(fromUri) ) ) {
					String toPath = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
					addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ( ourFileName || cacheMap.hasItem(fromUri) ) {
						String toPath = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH");
						// The saved flag is set before the DOWNLOADED status, so listeners
						// reacting to the status change already see the item as saved.
						cacheMap.setSaved(fromUri, true);
						cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
						// check for autoplay
						if (intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						// downloads started through download() hold a share of the foreground state: release it here;
						// the last one to finish stops the foreground and saves the cache
						boolean releaseForeground = ourFileName || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if ( releaseForeground ) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The downloaded file belongs to another cache file. The original extras are
					// copied and the KEY and PATH the updater reads are added, so that file's map
					// records the download. The update runs even when the current map also has the
					// URI and was updated above.
					if ( ! ourFileName ) {
						// send an intent to the updater service so that it can update the other cache as well
						String toPath = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH");
						if ( cacheFileName != null && cacheFileName.length() > 0 &&
						     fromUri != null && fromUri.length() > 0 &&
						     toPath != null && toPath.length() > 0 ) {
							Intent i = new Intent("com.lorvaza.sfxclashroyale.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}

							i.putExtra("com.lorvaza.sfxclashroyale.extra.AUDIO_CACHE_FILENAME", cacheFileName);

							i.putExtra("com.lorvaza.sfxclashroyale.extra.KEY", fromUri);
							i.putExtra("com.lorvaza.sfxclashroyale.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				// Each handled action returns so the later action checks are not evaluated.
				return;
			}

			if ("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ( ourFileName || cacheMap.hasItem(fromUri) ) {
						// show progress in the notification bar
						long currentSize = intent.getLongExtra("com.lorvaza.sfxclashroyale.extra.PROGRESS_BYTES", 0);
						long contentSize = intent.getLongExtra("com.lorvaza.sfxclashroyale.extra.TOTAL_BYTES", 0);
						String fileName = "";
						String toPath = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH");
						if (toPath != null) {
							// The name shown is the part after the last '/' or, failing that, the
							// last '\'. For example, "/data/cache/x/boom.ogg" shows "boom.ogg",
							// and a path without separators is shown whole.
							int slix = toPath.lastIndexOf('/');
							if (slix < 0) slix = toPath.lastIndexOf('\\');
							if (slix >= 0) {
								fileName = toPath.substring(slix + 1);
							} else {
								fileName = toPath;
							}
						}
						// Byte counts arrive as longs and are narrowed to int because setProgress
						// takes ints. indeterminate is false, so the bar shows current against
						// total.
						Notification n = getNotificationBuilder().setContentText(fileName).setProgress((int) contentSize, (int) currentSize, false).build();

						// This uses the same id as startForeground, so the update replaces the
						// foreground notification rather than adding a new one.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
				return;
			}

			if ("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if ( ourFileName || cacheMap.hasItem(fromUri) ) {
						// The CANCELLED status is set even for items that hold no foreground
						// share, so the UI state still follows the downloader.
						cacheMap.setStatus(fromUri, CacheState.CANCELLED);
						// release this download's share of the foreground state
						if ( ourFileName || isPending(fromUri) ) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 ) {
					if ( ourFileName || cacheMap.hasItem(fromUri) ) {
						cacheMap.setStatus(fromUri, CacheState.ERROR);
						String error_msg = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
						if (error_msg != null && error_msg.length() > 0) {
							Intent errorIntent = new Intent();
							// When a message is present it goes out in the FILE extra of the ERROR
							// broadcast; otherwise broadcastError sends an ERROR broadcast with an
							// empty FILE.
							errorIntent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FILE", error_msg);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						// release this download's share of the foreground state
						if ( ourFileName || isPending(fromUri) ) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Matches saver replies against savingFileName, so a reply for any other name is ignored. Each
	 * outcome clears savingFileName, which lets the next save start, and then starts a load that
	 * was deferred until the save finished.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Completing a save stamps lastSaveTime. Changes made after this moment make
					// hasChangedSinceSave true again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED without merge-and-delete is used only when it names the current file; switchCache
	 * then adopts the registered map and merges in-memory items into it. LOADED with
	 * merge-and-delete takes over another file's loaded map, absorbs the current items and deletes
	 * that file. Failure replies are reported only for the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				boolean consumed = false;
				if ( fileName != null && fileName.length() > 0 ) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// The current file cannot merge into itself, so a merge-and-delete LOADED
						// naming the current file is dropped.
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap loadedMap = findCacheMap(fileName);
							if (loadedMap != null) {
								loadedMap.deleteCallback = mapDeleteCallback;
								loadedMap.itemStatusListener = itemStatusListener;
								if ( ( loadedMap != cacheMap ) && ( cacheMap != null ) ) {
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap;
								// The absorbed map is registered under the current name, so later
								// saves write it to the current file and not to the file being
								// deleted.
								registerCacheMap(currentFileName, cacheMap);
								// clear the saved file
								File f = getFileStreamPath(fileName);
								final String thisPath = f.getAbsolutePath();
								if (f.exists()) {
									// The delete result is ignored. The preference flag and the
									// registry removal below happen whether or not the file
									// deletion succeeds.
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onComplete(boolean result) {
										}
									}).execute(thisPath);
								}
								// Flagging the file stops later mergeAndDelete calls from loading
								// it again, even if the asynchronous delete fails.
								markNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								consumed = true;
							}
						}
						if ( consumed ) {
							// The merged content is newer than any saved copy, so the change stamp
							// makes the next saveIfChanged persist it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						if (fileName.equals(currentFileName)) {
							switchCache(fileName, true);

							if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// loadingFileName is cleared last, so a loadCache of this same file is
							// still refused until the adopted map is in place.
							loadingFileName = "";
						}
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.MERGE_AND_DELETE", false);
				// A missing file with merge-and-delete is only flagged, so it is not tried again;
				// no error reaches the app.
				if ( mergeAndDelete ) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if ( fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are silent; only a failed load of the file
				// being loaded raises an ERROR broadcast.
				if ( ! mergeAndDelete ) {
					if ( fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel chan = new NotificationChannel("audio_cache",
			                                                   getString(R.string.audio_manager_notification_channel),
			                                                   NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}

		// Replaces a missing map, or the shared EMPTY placeholder, before the status listener is
		// attached, so the listener is never set on the shared placeholder.
		if ( ( cacheMap == null ) || ( cacheMap == AudioCacheMap.EMPTY ) ) {
			cacheMap = new AudioCacheMap(mapDeleteCallback);
		}
		cacheMap.itemStatusListener = itemStatusListener;

		if ( downloaderReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if ( downloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if ( saverReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		if ( loaderReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if ( updaterReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ( action.equals("com.lorvaza.sfxclashroyale.AudioCache.action.START") ) {
			// nothing needed
		} else if (action.equals("com.lorvaza.sfxclashroyale.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
			if ( ( fileName == null || fileName.length() == 0 ) && ( currentFileName != null && currentFileName.length() > 0 ) ) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless a status change came after the last
			// completed save.
			if ( onlyIfChanged ) {
				if ( hasChangedSinceSave() ) {
					saveCache(fileName);
				}
			} else {
				saveCache(fileName);
			}
		} else if (action.equals("com.lorvaza.sfxclashroyale.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
			if ( ( fileName == null || fileName.length() == 0 ) && ( currentFileName != null && currentFileName.length() > 0 ) ) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals("com.lorvaza.sfxclashroyale.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Starts the loader for a named file unless that same file is already loading. Its reply comes
	 * back through AudioCacheLoaderReceiver, and a deferred load of this name is cleared because
	 * it is now running.
	 */
	final void loadCache(String cacheFileName) {
		if ( ( cacheFileName != null ) &&
		     ( cacheFileName.length() > 0 ) &&
		     ( ! cacheFileName.equals(loadingFileName) ) ) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", cacheFileName);

			loadingFileName = cacheFileName;

			startService(intent);

			if ( cacheFileName.equals(pendingLoadFileName) ) pendingLoadFileName = "";
		}
	}

	/**
	 * The name must not be null, since length is read first; an empty name or the current name
	 * changes nothing. With no file selected yet, items gathered so far are merged into the chosen
	 * cache. Otherwise the current map is saved under its own name and the new cache replaces it
	 * without merging.
	 */
	public final void selectCache(String cacheFileName) {
		if ( cacheFileName.length() > 0 ) {
			if ( cacheMap != null ) {
				if ( cacheFileName.equals(currentFileName) ) return;
				if ( ( currentFileName == null ) || ( currentFileName.length() == 0 ) ) {
					switchCache(cacheFileName, true);
				} else {
					registerCacheMap(currentFileName, cacheMap);
					saveCache(currentFileName);
					switchCache(cacheFileName, false);
				}
			} else {
				switchCache(cacheFileName, false);
			}
		}
	}

	/**
	 * Tells app listeners that the map for this file is ready; sent after the loader's result has
	 * been adopted.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the file key and a readable message. broadcastError below sends the same action
	 * with an empty FILE and no message.
	 */
	final void broadcastFileError(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILE", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reuses the FROM_URI and TO_PATH extras of the download broadcasts, so one receiver can read
	 * deletes and downloads alike.
	 */
	final void broadcastDeleted(String fileName, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fileName);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fileName, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fileName);
		intent.putExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		if ( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if ( loaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if ( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if ( cacheMap != null ) {
			cacheMap.itemStatusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Null keys, or an empty (null) pending set, count as not pending.
	 */
	final boolean isPending(String fileName) {
		return ( pendingDownloads != null ) ? ( fileName != null && pendingDownloads.contains(fileName) ) : false;
	}

	@Override
	public final void setItemProgress(String fileName, int progress) {
		if ( cacheMap != null ) cacheMap.setProgress(fileName, progress);
	}

	@Override
	public final void setItemStatus(String fileName, CacheState newState) {
		if ( cacheMap != null ) cacheMap.setStatus(fileName, newState);
	}

	@Override
	public final void setItemSaved(String fileName, boolean isSaved) {
		if ( cacheMap != null ) cacheMap.setSaved(fileName, isSaved);
	}

	@Override
	public final boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		if ( isPending(fileName) ) return true;

		if (cacheMap != null) {
			if (fileName != null && fileName.length() > 0) {
				if ( ! overwrite ) {
					// The map can say cached while the file is gone from disk; in that case the
					// code falls through and downloads the file again.
					if ( cacheMap.isCached(fileName) ) {
						// make sure the file is present on the filesystem
						String toPath = cacheMap.getFilePath(fileName);
						File f = new File(toPath);
						if ( f.exists() ) {
							cacheMap.setStatus(fileName, CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.lorvaza.sfxclashroyale.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fileName);
							intent.putExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH", toPath);
							localBroadcastManager.sendBroadcast(intent);
							return true;
						}
						// fall through to re-download the file
					}
				}
				// make sure the network is available
				if (NetworkState.isConnected()) {
					// QUEUED goes out through the status listener before the downloader starts,
					// and cancelDownload accepts this state.
					cacheMap.setStatus(fileName, CacheState.QUEUED);
					// make sure the directory structure is present
					new File(cacheMap.getDirectory()).mkdirs();

					String filePath = cacheMap.makeFilePath(fileName);
					cacheMap.setFilePath(fileName, filePath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fileName);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH", cacheMap.getFilePath(fileName));
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", autoplay);
					// The downloader echoes this tag back, and FileDownloaderReceiver compares it
					// with currentFileName to decide between updating the current map and
					// forwarding to the updater.
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.TIMESTAMP", System.currentTimeMillis());
					if ( autoplayIntent != null ) {
						intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader always gets OVERWRITE false, whatever the overwrite argument
					// was.
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.OVERWRITE", false);
					// reject html responses
					ArrayList<String> disallowed = new ArrayList<String>();
					disallowed.add("text/html");
					intent.putStringArrayListExtra("com.lorvaza.sfxclashroyale.extra.UNACCEPTABLE_MIME_TYPES", disallowed);

					// The foreground notification is raised and the count incremented only here, where a
					// download is really started, before the downloader is started.
					Notification n = getNotificationBuilder().setContentText("").build();
					activeDownloadCount++;
					startForeground(R.id.audio_download_notification, n);

					startService(intent);

					// The key is added after startService, but receivers run on the main thread
					// like this method, so a reply cannot be handled before the key is recorded.
					addPendingDownload(fileName);

					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public final boolean queueDownload(String fileName) {
		return download(fileName, false, false, null);
	}

	@Override
	public final void cancelDownload(String fileName) {
		if ( cacheMap != null ) {
			if ( fileName != null && fileName.length() > 0 ) {
				CacheState cstate = cacheMap.getStatus(fileName);
				// ask the downloader to cancel a queued or running download
				if ( ( cstate == CacheState.QUEUED ) || ( cstate == CacheState.DOWNLOADING ) ) {
					Intent intent = new Intent("com.lorvaza.sfxclashroyale.FileDownloader.action.CANCEL",
					                           null,
					                           getApplicationContext(),
					                           FileDownloader.class);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", fileName);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(intent);
				}
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(final String fileName) {
		if ( ( cacheMap != null ) && ( fileName != null ) && ( fileName.length() > 0 ) ) {
			// make sure the network is available
			if (NetworkState.isConnected()) {
				if ( cacheMap.isCached(fileName) ) {
					final String path = cacheMap.getFilePath(fileName);
					if (path != null && path.length() > 0) {
						File f = new File(path);
						if ( f.exists() ) {
							new FileDeleteTask(new FileDeleteTask.Callback() {
								@Override
								public void onComplete(boolean result) {
									if (result) {
										cacheMap.setSaved(fileName, false);
										cacheMap.setStatus(fileName, CacheState.READY);
										broadcastDeleted(fileName, path);
									} else {
										broadcastFileError(fileName, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
							return true;
						}
						// the file is already deleted so go ahead and assume it worked
						cacheMap.setSaved(fileName, false);
						cacheMap.setStatus(fileName, CacheState.READY);
					}
					// the delete task reports its result through the callback
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final void mergeAndDelete(String fileName) {
		if ( fileName.length() > 0 ) {
			boolean previouslyPurged = false;
			if ( fileName.length() > 0 ) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if ( sp != null ) {
					previouslyPurged = sp.getBoolean("notfound_" + fileName, false);
				}
			}
			if ( ( previouslyPurged == false ) && ( ! fileName.equals(currentFileName) ) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * When no map is present, the empty item from CacheItem is returned instead of null.
	 */
	public final CacheItem getCacheItem(String key) {
		if ( cacheMap != null ) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(final String key)
	{
		return( cacheMap != null ? cacheMap.hasItem( key ) : false );
	}

	@Override
	public final boolean isCached(final String key)
	{
		return( cacheMap != null ? cacheMap.isCached( key ) : false );
	}

	@Override
	public final String getFilePath(final String key)
	{
		return( cacheMap != null ? cacheMap.getFilePath( key ) : "" );
	}
}
