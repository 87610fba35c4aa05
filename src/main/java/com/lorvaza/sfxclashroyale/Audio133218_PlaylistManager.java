/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus to a
 * private SharedPreferences file, so other components can poll progress through readStatus and the
 * isLoading, isSaving and isExpanding helpers. A loaded or expanded playlist replaces the static
 * currentPlaylist, which an expand or save request later reads, so a load must come before those.
 * Cancel requests skip the queue: onStartCommand marks the volatile loader, expander and cancelled
 * fields on the main thread, and the worker checks them after each step.
 */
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

 public class Audio133218_PlaylistManager extends IntentService
{
 /**
  * The trailing dot is cut off by readStatus and setStatus to form the SharedPreferences file
  * name, so both methods open the same file.
  */
 private static final String	ACTION_PREFIX			= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.";
 private static final String	EXTRA_PREFIX			= "com.lorvaza.sfxclashroyale" + ".PlaylistManager.";

 private static final String	ACTION_LOAD					= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.action.LOAD";
 private static final String	ACTION_EXPAND				= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.action.EXPAND";
 private static final String	ACTION_SAVE					= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.action.SAVE";
 private static final String	ACTION_CANCEL				= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.action.CANCEL";
 private static final String	BROADCAST_ERROR				= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.broadcast.ERROR";
 private static final String	BROADCAST_PLAYLIST_LOADED	= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String	BROADCAST_PLAYLIST_SAVED	= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String	BROADCAST_PLAYLIST_EXPANDED	= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.lorvaza.sfxclashroyale.Audio133218" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String	EXTRA_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
 private static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
 private static final String	EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
 private static final String	EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
 private static final String	EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
 private static final String	EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
 private static final String	EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
 private static final String	EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
 private static final String	EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
 /**
  * The key inside that file, holding the enum constant's name() as written by setStatus.
  */
 private static final String	IKS_STATUS					= "STATUS";
 /**
  * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
  * and setCurrentPlaylist; a successful load or expand replaces it.
  */
 private static Playlist			currentPlaylist					= null;
 /**
  * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast copy it
  * into EXTRA_STATUS.
  */
 private volatile PlaylistStatus	status							= PlaylistStatus.UNKNOWN;
 /**
  * Volatile because onStartCommand and onDestroy touch these workers on the main thread while
  * onHandleIntent uses them on the worker thread.
  */
 private volatile Playlist.PlaylistLoader	loader = null;
 private volatile Playlist.PlaylistExpander expander = null;
 private LocalBroadcastManager	broadcastManager				= null;
 /**
  * Set only in onStartCommand; once true, any later load or expand on this instance reports a
  * cancellation.
  */
 private volatile boolean		cancelled				= false;
 /**
  * A max age of 0 makes loadPlaylist accept a file of any age; without this extra, onHandleIntent
  * falls back to 86400000 ms, one day.
  */
 static Intent createLoadIntent(Context packageContext, String filename)
 {
  Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio133218_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
 }

 public static String getActionPrefix()
 {
  return ACTION_PREFIX;
 }

 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }

 /**
  * Reads the stored status rather than the field, so any context can call it, not only the running
  * service.
  */
 static boolean isExpanding(ContextWrapper contextWrapper)
 {
  return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
 }

 /**
  * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
  * expand.
  */
 static boolean isLoading(ContextWrapper contextWrapper)
 {
  PlaylistStatus s = readStatus(contextWrapper);
  return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
 }

 static boolean isSaving(ContextWrapper contextWrapper)
 {
  PlaylistStatus s = readStatus(contextWrapper);
  return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
 }

 /**
  * Returns null when the file is stale, missing, unreadable or the loader stopped. On a cancel no
  * status is set here; a loader that failed sets ERROR_LOADING.
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillis)
 {
  Playlist result = null;
  PlaylistStatus errorStatus = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
	  try {
		  // Taken before load, so the age is measured from when this request started.
		  long now = System.currentTimeMillis();
		  loader.load(this, filename);
		  // A cancelled loader returns null without a status; onHandleIntent then sees isCancelled
		  // and sets CANCELLED_LOADING.
		  if ((loader.isCancelled()) || (loader.hasFailed())) {
			  // Loading was stopped before the playlist could be read
			  if (!loader.isCancelled())
				  setStatus(PlaylistStatus.ERROR_LOADING);
			  return result;
		  }
		  
		  // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
		  // exceeds the limit and the result is STALE and null. A negative age, from a timestamp
		  // later than now, is also STALE whenever maxAgeMillis is positive.
		  long age = now - loader.timestamp;
		  if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
			  result = loader.getPlaylist(this);
			  // hasFailed is checked again because getPlaylist can fail after a successful load.
			  setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			  AudioService.onPlaylistLoaded(result);
		  } else {
			  setStatus(PlaylistStatus.STALE);
			  result = null;
		  }
	  } catch (FileNotFoundException e) {
		  errorStatus = PlaylistStatus.NOT_FOUND;
	  } catch (IOException e) {
		  e.printStackTrace();
		  errorStatus = PlaylistStatus.ERROR_LOADING;
	  }
	  
	  if (errorStatus != null) {
		  setStatus(errorStatus);
	  }
  }
  return result;
 }
 static PlaylistStatus readStatus(ContextWrapper contextWrapper)
 {
  PlaylistStatus s = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
  if ((prefs != null) && (prefs.contains(IKS_STATUS))) {
	  // valueOf maps the stored name() back to the constant; a missing key leaves UNKNOWN.
	  s = PlaylistStatus.valueOf(prefs.getString(IKS_STATUS, PlaylistStatus.UNKNOWN.name()));
  }
  return s;
 }

 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }

 public Audio133218_PlaylistManager()
 {
  super("Audio133218_PlaylistManager");
 }
 /**
  * Wraps the playlist in a new loader only to write it out, replacing the loader field; onDestroy
  * skips cancelling it while the status is SAVING. Bad arguments or an IOException give
  * ERROR_SAVING plus an error broadcast; success gives SAVED and a saved broadcast carrying the
  * filename.
  */
 private void savePlaylist(Playlist playlist, String filename)
 {
  if ((playlist == null) || (filename == null) || "".equals(filename)) {
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
	  return;
  }
  
  setStatus(PlaylistStatus.SAVING);
  loader = new Playlist.PlaylistLoader(playlist);
  if (loader != null) {
	  try {
		  loader.save(this, filename);
		  setStatus(PlaylistStatus.SAVED);
		  Intent intent = new Intent();
		  intent.setAction(BROADCAST_PLAYLIST_SAVED);
		  intent.addCategory(Intent.CATEGORY_DEFAULT);
		  intent.putExtra(EXTRA_FILENAME, filename);
		  broadcastManager.sendBroadcast(intent);
	  } catch (IOException e) {
		  e.printStackTrace();
		  setStatus(PlaylistStatus.ERROR_SAVING);
		  broadcastError(filename, null);
	  }
  }
 }
 /**
  * commit() writes synchronously, so a receiver that calls readStatus after the broadcast that
  * follows sees the new value.
  */
 private void setStatus(PlaylistStatus newStatus)
 {
  status = newStatus;
  SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
  if (prefs != null) {
	  SharedPreferences.Editor editor = prefs.edit();
	  if (editor != null) {
		  editor.putString(IKS_STATUS, newStatus.name());
		  editor.commit();
	  }
  }
 }

 /**
  * The caller must set the status first, since EXTRA_STATUS is copied from the field here.
  */
 private void broadcastError(String filename, String playlistId)
 {
  Intent intent = new Intent();
  intent.setAction(BROADCAST_ERROR);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_STATUS, status.name());
  if (filename != null)
	  intent.putExtra(EXTRA_FILENAME, filename);
  if (playlistId != null)
	  intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  broadcastManager.sendBroadcast(intent);
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  // Created before onHandleIntent can run; every broadcast in this class goes through it.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy()
 {
  // A save in progress is left to finish; a pending or running load is marked cancelled.
  if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending() || loader.isRunning()))) {
	  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  }
  if ((expander != null) && ((expander.isPending() || expander.isRunning()))) {
	  expander.cancel();
  }
  super.onDestroy();
 }
 @Override
 protected void onHandleIntent(Intent intent)
 {
  if (intent == null)
	  return;
  
  String action = intent.getAction();
  if (ACTION_LOAD.equals(action)) {
	  setStatus(PlaylistStatus.LOADING);
	  
	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	  // Falls back to one day when the extra is absent.
	  long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	  if ((filename == null) || "".equals(filename)) {
		  setStatus(PlaylistStatus.ERROR_LOADING);
		  broadcastError(filename, null);
		  return;
	  }
	  Playlist playlist = loadPlaylist(filename, maxAge);
	  // Report a cancellation of the service or of either worker
	  if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		  setStatus(PlaylistStatus.CANCELLED_LOADING);
		  broadcastError(filename, null);
		  return;
	  }
	  
	  // A null result sends its status, STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
	  // why nothing loaded.
	  if (playlist == null) {
		  Intent notLoadedIntent = new Intent();
		  notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		  notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		  broadcastManager.sendBroadcast(notLoadedIntent);
		  return;
	  }
	  
	  if (playlist != null) {
		  Intent loadedIntent = new Intent();
		  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  // Replaced before sending, so receivers that call getCurrentPlaylist get the new
		  // playlist.
		  currentPlaylist = playlist;
		  loadedIntent.putExtra(EXTRA_FILENAME, filename);
		  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		  broadcastManager.sendBroadcast(loadedIntent);
	  }
  } else if (ACTION_EXPAND.equals(action)) {
	  setStatus(PlaylistStatus.EXPANDING);
	  // Expanding works on the playlist kept from an earlier load; without one it ends in
	  // ERROR_EXPANDING.
	  Playlist rawPlaylist = Audio133218_PlaylistManager.currentPlaylist;
	  String playlistId = null;
	  Playlist expandedPlaylist = null;
	  if (rawPlaylist != null) {
		  playlistId = rawPlaylist.id;
	  } else {
		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		  broadcastError(null, null);
		  return;
	  }
	  
	  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	  // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
	  boolean saveAfterExpanding = ((!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
	  
	  if (cancelled) {
		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		  broadcastError(null, rawPlaylist.id);
		  return;
	  } else if (rawPlaylist != null) {
		  Resources r = getResources();
		  if (r != null) {
			  // The expander copies the raw playlist's id, name and metadata, then builds a new
			  // playlist from the four resource string arrays.
			  expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
			  if (expander != null) {
				  String[] files = r.getStringArray(filesResId);
				  String[] titles = r.getStringArray(titlesResId);
				  String[] descriptions = r.getStringArray(descriptionsResId);
				  String[] trackTypes = r.getStringArray(trackTypesResId);
				  expander.category = rawPlaylist.category;
				  expander.version = rawPlaylist.version;
				  expander.subtitle = rawPlaylist.subtitle;
				  expander.description = rawPlaylist.description;
				  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			  }
		  }
	  }
	  
	  // Catches a cancel that onStartCommand delivered while the tracks were being built.
	  if ((expander != null) && (expander.isCancelled())) {
		  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		  broadcastError(null, playlistId);
		  return;
	  }
	  
	  if (expandedPlaylist != null) {
		  // AudioService is told first, then currentPlaylist is replaced and the expanded
		  // broadcast is sent with the playlist id.
		  setStatus(PlaylistStatus.EXPANDED);
		  AudioService.onPlaylistExpanded(expandedPlaylist);
		  if (expandedPlaylist != null) {
			  Intent intent2 = new Intent();
			  intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  intent2.addCategory(Intent.CATEGORY_DEFAULT);
			  currentPlaylist = expandedPlaylist;
			  intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			  broadcastManager.sendBroadcast(intent2);
		  }
		  
		  // The save moves the status on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
		  if (saveAfterExpanding) {
			  savePlaylist(expandedPlaylist, filename);
		  }
	  } else {
		  setStatus(PlaylistStatus.ERROR_EXPANDING);
		  broadcastError(null, playlistId);
	  }
  } else if (ACTION_SAVE.equals(action)) {
	  // Saves whatever currentPlaylist holds; a null one ends in ERROR_SAVING.
	  setStatus(PlaylistStatus.SAVING);
	  savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
  } else if (ACTION_CANCEL.equals(action)) {
  }
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // A cancel request is handled at once instead of being queued
  if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
	  cancelled = true;
	  if (loader != null) {
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  if (expander != null)
		  expander.cancel();
	  // Asks the service to stop; onDestroy then cancels any pending or running worker again.
	  stopSelf();
  }
  
  return super.onStartCommand(intent, flags, startId);
 }
}
