/*
 * Drives playlist managers synchronously by calling onHandleIntent on the test thread, then idles
 * the main looper so their local broadcasts arrive. Each outcome is checked twice: as the last
 * broadcast, with its STATUS extra, and as the status stored in preferences, read back through
 * readStatus. The current playlist is static per manager class, so tests set or clear it before
 * each request to control what is expanded, saved or loaded. The last test finds every manager in
 * the manifest and runs one expand-with-save and one load through each, using reflection.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist manager driven through its intents (LOAD, EXPAND, SAVE, CANCEL) and the status it keeps in its
 * preferences; then every manager of the manifest through an EXPAND with save and a LOAD.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefix of the Audio130308 manager; the extras use the shared prefix
     * below.
     */
    private static final String PREFIX = "com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.";
    private static final String EXTRA = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    private static final String FILE = "Audio130308_playlist.json";

    private Audio130308_PlaylistManager manager;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        // The current playlist is static and outlives each test, so it is cleared before the
        // manager is built.
        Audio130308_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio130308_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Listens for all five outcome broadcasts of this manager, success and failure alike.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent action(String name) {
        // Every action built here names the same file; the SAVE error case builds its intent
        // without this extra.
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Handles the intent and returns the last broadcast it sent. */
    private Intent handle(Intent intent) {
        // Clears earlier broadcasts, handles the intent on this thread and idles the looper to
        // deliver what it sent. It returns the last broadcast and throws if nothing was sent.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expandIntent() {
        // Expands from the Audio130308 resource arrays and saves afterwards, so a successful run
        // sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio130308_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio130308_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio130308_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio130308_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist emptyPlaylist() {
        // An empty playlist to expand into; its description must survive the expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio130308/playlist_1", "Sounds");
        expander.description = "Sample";
        return expander.build();
    }

    @Test
    public void loadsAMissingFileAsNotFound() {
        // No file has been written in this fresh environment, so LOAD reports NOT_FOUND.
        Intent result = handle(action("LOAD"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio130308_PlaylistManager.readStatus(manager));
    }

    /** Also collects the broadcasts of the manager whose actions start with prefix. */
    private void listen(String prefix) {
        // Adds a receiver for another manager's broadcasts, feeding the same list.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadsAFileWhosePlaylistCannotBeReadAsAnError() throws Exception {
        String prefix = "com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.";
        listen(prefix);
        Audio132571_PlaylistManager other = Robolectric.buildService(Audio132571_PlaylistManager.class).create().get();
        FileOutputStream out = other.openFileOutput(FILE, Context.MODE_PRIVATE);
        // The timestamp is current, so staleness cannot be the cause. The playlist object holds
        // only an id, and the manager must report it as ERROR_LOADING.
        out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"x\"}}").getBytes("UTF-8"));
        out.close();
        broadcasts.clear();
        other.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: a failed load sends no separate ERROR broadcast as well.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio132571_PlaylistManager.readStatus(other));
    }

    @Test
    public void expandsSavesAndLoadsTheSavedPlaylistWhileFreshButNotWhenStale() throws Exception {
        Audio130308_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        handle(expandIntent());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio130308_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio130308_PlaylistManager.getCurrentPlaylist();
        // Three tracks come from the arrays, and the description of the empty playlist is kept.
        assertEquals(3, expanded.size());
        assertEquals("Sample", expanded.description);

        // Clearing the static playlist forces LOAD to rebuild it from the saved file.
        Audio130308_PlaylistManager.setCurrentPlaylist(null);
        // The file was written milliseconds ago, well within the 60000 ms maximum age, so it loads
        // as FRESH.
        Intent loaded = handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio130308/playlist_1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio130308_PlaylistManager.readStatus(manager));
        // The loaded playlist is a new object, so it is compared by content through matches.
        assertTrue(expanded.matches(Audio130308_PlaylistManager.getCurrentPlaylist()));

        // The same file written two days ago is stale for a one-day maximum age.
        JSONObject json = new JSONObject(new Scanner(manager.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        // 2 × 86400000 = 172800000 ms old against an 86400000 ms maximum, so the next load reports
        // STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        Intent stale = handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsAnErrorWithoutAFilename() {
        Audio130308_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(action("SAVE")).getAction());
        assertTrue(manager.getFileStreamPath(FILE).exists());

        // No FILENAME extra, so the save fails as ERROR_SAVING, both in the broadcast and in the
        // stored status.
        Intent error = handle(new Intent(PREFIX + "action.SAVE"));
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio130308_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() {
        Audio130308_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        // The cancel goes to onStartCommand, not onHandleIntent. Both requests handled after it
        // must report cancellation.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent load = handle(action("LOAD"));
        assertEquals(PREFIX + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        handle(expandIntent());
        // The cancelled expansion reports in its first broadcast and leaves the empty playlist at
        // size 0.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, Audio130308_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnceAndKeepsThePlaylist() {
        String prefix = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.";
        listen(prefix);
        Audio138972_PlaylistManager other = Robolectric.buildService(Audio138972_PlaylistManager.class).create().get();
        Audio138972_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        // A successful expansion first, so there is a playlist that the cancelled one must keep.
        other.onHandleIntent(expandIntent().setAction(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        Playlist expanded = Audio138972_PlaylistManager.getCurrentPlaylist();
        other.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        broadcasts.clear();
        other.onHandleIntent(expandIntent().setAction(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled expansion sends only the ERROR: no PLAYLIST_EXPANDED and no
        // PLAYLIST_SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio138972_PlaylistManager.readStatus(other));
        // The playlist from the earlier expansion is left as the same object, not replaced.
        assertSame(expanded, Audio138972_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void everyManagerInTheManifestExpandsSavesAndLoads() throws Exception {
        int managers = 0;
        // Walks every service the manifest declares and counts only class names ending in
        // _PlaylistManager.
        for (ServiceInfo info : manager.getPackageManager().getPackageInfo(manager.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            if (!info.name.endsWith("_PlaylistManager")) continue;
            managers++;
            Class<? extends IntentService> cls = Class.forName(info.name).asSubclass(IntentService.class);
            // "com.lorvaza.sfxclashroyale.Audio130308_PlaylistManager" becomes
            // "com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.", the same value as PREFIX.
            String prefix = info.name.replace("_PlaylistManager", ".PlaylistManager.");
            // Each manager is its own class with its own static members, so they are looked up per
            // class and made accessible.
            Method set = cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            Method get = cls.getDeclaredMethod("getCurrentPlaylist");
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            set.setAccessible(true);
            get.setAccessible(true);
            handle.setAccessible(true);
            IntentService service = Robolectric.buildService(cls).create().get();
            List<String> sent = new ArrayList<String>();
            IntentFilter filter = new IntentFilter();
            // Only success broadcasts are collected, so any failure shows up as a missing name in
            // the string compared below.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Keeps the last segment of the action, so "...broadcast.PLAYLIST_SAVED" is
                    // recorded as "PLAYLIST_SAVED".
                    sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }, filter);
            // A file per manager, so one manager's save cannot be loaded by another.
            String file = info.name + ".json";
            set.invoke(null, emptyPlaylist());
            // Every manager is given the Audio130308 arrays with save after expanding, so each
            // should end with three tracks.
            handle.invoke(service, expandIntent().setAction(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file));
            // Cleared so that LOAD must read the file just saved.
            set.invoke(null, (Playlist) null);
            handle.invoke(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
            // Broadcasts are delivered only here, so the list shows the order in which both
            // requests sent them.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(info.name, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", sent.toString());
            assertEquals(info.name, 3, ((Playlist) get.invoke(null)).size());
        }
        // The manifest must declare exactly 101 managers; adding or removing one means changing
        // this count.
        assertEquals(101, managers);
    }
}
