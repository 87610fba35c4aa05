/*
 * Robolectric records each service start without running it, so every test here follows one
 * pattern. It fires an intent or calls the cache directly, then takes the next recorded start and
 * runs it with runNext. It then polls with waitFor until a broadcast or cache state shows up.
 * Broadcasts are collected in the order they arrive, and assertions compare them with the files on
 * disk and the cache's own queries. Every controller built goes into one list, and tearDown
 * destroys them all after releasing the stalled response.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The audio cache driven through its intents and bound calls, with a local HTTP server as the
 * remote side. Robolectric only records started services, so each test hands the recorded
 * downloader, saver and loader intents to those services itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, broadcast and extra key used below; each key is built by appending
     * a suffix to it.
     */
    private static final String P = "com.lorvaza.sfxclashroyale.";
    /**
     * Filled in setUp with (byte) i, so the 20000 bytes repeat every 256; a truncated or shifted
     * copy on disk fails assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[20000];

    /**
     * Opened once, by the cancel test after it cancels or else by tearDown, so the /slow.mp3
     * handler can send its second half; the handler's await also gives up after 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * JUnit builds a new test instance per test, so this list starts empty each time and holds
     * every broadcast of that test in delivery order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        NetworkState.init(app);
        for (int i = 0; i < SOUND.length; i++) SOUND[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back into base below; backlog 0 asks for
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/hit.mp3", "audio/mpeg", SOUND);
        // An .mp3 path answered with an HTML content type, used to check that the cache does not
        // store a page as the sound.
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        // sends half the sound, then waits for the test before sending the rest
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                // Declares the full 20000 bytes but flushes only 10000 before waiting, so the
                // client sees a download that is running but not finished.
                exchange.sendResponseHeaders(200, SOUND.length);
                OutputStream body = exchange.getResponseBody();
                body.write(SOUND, 0, SOUND.length / 2);
                body.flush();
                try {
                    // After a cancel the client may already have closed the connection, so the
                    // second write can throw, and that exception is swallowed.
                    release.await(5, TimeUnit.SECONDS);
                    body.write(SOUND, SOUND.length / 2, SOUND.length - SOUND.length / 2);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The receiver listens for these eight broadcast actions, each under the
        // AudioCache.broadcast prefix.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, which is why the
        // tests idle it before reading broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
    }

    @After
    public void tearDown() {
        // Released before server.stop so a handler still waiting on the latch returns at once
        // instead of running out its 5 seconds.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : controllers) controller.destroy();
        server.stop(0);
    }

    /**
     * With a null intent only onCreate runs and the test drives the service through its methods;
     * otherwise the intent is also delivered as start 1.
     */
    private AudioCacheService startCache(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        if (intent != null) controller.startCommand(0, 1);
        return controller.get();
    }

    private static Intent cacheIntent(String action, String fromUri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", fromUri);
    }

    /** Hands the next recorded start of the given service to a new instance of it. */
    private <S extends Service> ServiceController<S> runNext(Class<S> serviceClass) {
        // getNextStartedService removes the start it returns, so each call uses up one recorded
        // start, and the assertion catches starts that come in an unexpected order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        ServiceController<S> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    /**
     * Tries up to 500 times with a 10 ms sleep, about five seconds in all. The main looper is
     * idled before each check so posted broadcasts run, and the sleep gives work on other threads
     * time to progress.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the first matching broadcast only, so a later repeat of the same action is never the
     * one returned.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) return intent;
        }
        return null;
    }

    /**
     * Tests pass the URL as fileName, and the STATUS values come back in delivery order.
     */
    private List<String> statuses(String fileName) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && fileName.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadCachesTheFileAndASecondDownloadFindsItInTheCache() throws Exception {
        final String url = base + "/hit.mp3";
        final AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", url));
        // The DOWNLOAD intent left a FileDownloader start on record; running it fetches /hit.mp3
        // from the local server.
        runNext(FileDownloader.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("DOWNLOADED") != null;
            }
        });

        String path = broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache.getFilePath(url), path);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertEquals(url, broadcast("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        // An exact list, so a missing, repeated or reordered status fails.
        assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));

        // A second DOWNLOAD on the same instance as start 2; one idle is enough for the reply, and
        // no new service start may be recorded.
        cache.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterTheCacheWasSwitchedIsRecordedInItsOwnCacheFile() throws Exception {
        final String url = base + "/hit.mp3";
        AudioCacheService cache = startCache(null);
        cache.selectCache("first.dat");
        // selectCache records a loader start that this test does not need, so it is discarded.
        shadowOf(app).getNextStartedService(); // the load of a file not written yet
        cache.queueDownload(url);
        Intent request = shadowOf(app).getNextStartedService();
        // The cache is switched while the download request is still waiting to run;
        // clearStartedServices then drops whatever the switch recorded, leaving only the
        // downloader's own next start.
        cache.selectCache("second.dat");
        shadowOf(app).clearStartedServices();
        controllers.add(Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek, unlike get, leaves the start on record for runNext to run below.
                return shadowOf(app).peekNextStartedService() != null;
            }
        });

        // The updater started by the finished download writes its result to first.dat, the cache
        // that was selected when the download was queued.
        runNext(AudioCacheUpdater.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("DOWNLOADED") != null;
            }
        });
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(app.openFileInput("first.dat"));
        assertTrue(first.isCached(url));
        // The cache now selected, second.dat, must not have gained the item.
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        final String url = base + "/slow.mp3";
        final AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", url));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("DOWNLOADING") != null;
            }
        });

        // Cancelling records a new start for the downloader, handed below to the same running
        // instance as start 2 so the cancel reaches the download in progress.
        cache.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the server finish the response only after the cancel has been delivered.
        release.countDown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cache.getCacheItem(url).state == CacheState.CANCELLED;
            }
        });

        String path = cache.getFilePath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part companion may be left behind.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void anHtmlPageIsNotTakenForTheSound() throws Exception {
        final String url = base + "/page.mp3";
        final AudioCacheService cache = startCache(cacheIntent("DOWNLOAD", url));
        runNext(FileDownloader.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("ERROR") != null;
            }
        });

        assertEquals(CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isCached(url));
    }

    /** A file for url on disk and saved in the cache's map, as a finished download leaves it. */
    private static File cachedFile(AudioCacheService cache, String url) throws Exception {
        File file = new File(cache.cacheMap.makeFilePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.cacheMap.setFilePath(url, file.getPath());
        cache.setItemSaved(url, true);
        return file;
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String url = base + "/hit.mp3";
        AudioCacheService cache = startCache(null);
        File file = cachedFile(cache, url);

        // Delivered straight to onStartCommand as start 1; after deletion the item's state returns
        // to READY, not to an absent entry.
        cache.onStartCommand(cacheIntent("DELETE", url), 0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("DELETED") != null;
            }
        });

        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void aDownloadOfACachedFileLeavesTheServiceOutOfTheForeground() throws Exception {
        final String url = base + "/hit.mp3";
        AudioCacheService cache = startCache(null);
        File file = cachedFile(cache, url);

        cache.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Finding the file cached must not have posted a foreground notification.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void theCacheFileIsSavedAndLoadedBack() throws Exception {
        final String url = base + "/hit.mp3";
        AudioCacheService first = startCache(null);
        first.selectCache("save_test.dat");
        shadowOf(app).getNextStartedService(); // the load of a file not written yet
        first.cacheMap.setFilePath(url, "/sounds/hit.mp3");
        first.setItemSaved(url, true);
        first.setItemStatus(url, CacheState.DOWNLOADED);
        // The SAVE_CACHE intent names the same file that was selected, and the saver start it
        // records is run next.
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "save_test.dat"), 0, 1);
        runNext(AudioCacheSaver.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("SAVED") != null;
            }
        });
        assertTrue(app.getFileStreamPath("save_test.dat").exists());
        // a new process starts with no maps in memory
        AudioCacheService.registerCacheMap("save_test.dat", null);

        final AudioCacheService second = startCache(null);
        second.selectCache("save_test.dat");
        // Selecting the same file on a fresh instance records a loader start, which reads back the
        // saved map.
        runNext(AudioCacheLoader.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return broadcast("LOADED") != null;
            }
        });

        assertTrue(second.isCached(url));
        assertEquals("/sounds/hit.mp3", second.getFilePath(url));
        assertEquals(CacheState.DOWNLOADED, second.getCacheItem(url).state);
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheSelectedOneAndDeletedOnce() throws Exception {
        final String url = base + "/hit.mp3";
        // Writes a saved entry into merge_old.dat in the app's private files, where mergeAndDelete
        // looks for it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(url, "/sounds/hit.mp3");
        old.setSaved(url, true);
        FileOutputStream out = app.openFileOutput("merge_old.dat", Context.MODE_PRIVATE);
        old.save(out);
        out.close();
        AudioCacheService cache = startCache(null);
        cache.selectCache("merge_test.dat");
        shadowOf(app).getNextStartedService(); // the load of a file not written yet

        cache.mergeAndDelete("merge_old.dat");
        runNext(AudioCacheLoader.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Loading and deleting the old file may finish separately, so the test waits for
                // both.
                return broadcast("LOADED") != null && !app.getFileStreamPath("merge_old.dat").exists();
            }
        });

        assertTrue(cache.isCached(url));
        assertEquals("/sounds/hit.mp3", cache.getFilePath(url));
        // merge_old.dat is gone now, so a second merge must record no start.
        cache.mergeAndDelete("merge_old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
