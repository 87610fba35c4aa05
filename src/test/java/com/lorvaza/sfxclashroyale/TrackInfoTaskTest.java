/*
 * Runs AssetInfoTask and StreamInfoTask2 end to end. Asset metadata comes from
 * ShadowMediaMetadataRetriever, keyed by descriptor, offset and length. Stream status comes from a
 * real local HTTP server. finish waits for each task and drains the main looper, so the listeners
 * have filled the shared results and errors lists before any assertion.
 */
package com.lorvaza.sfxclashroyale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Every callback from either listener lands here in order, so index 0 is the first task's
     * result.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        // A stop delay of 0 closes each socket at once, so ports are not held between tests.
        for (HttpServer server : servers) server.stop(0);
    }

    private static String streamOf(HttpServer server) {
        // The tests expect StreamInfoTask2 to turn this stream URL into a request for /7.html on
        // the same host and port, since that is the only path served.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Starts a server answering "/7.html" with the code and page; returns the URL of its stream. */
    private String serve(final int code, final String page) throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Recorded before returning, so stopServers also shuts it down when an assertion fails.
        servers.add(server);
        return streamOf(server);
    }

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get blocks until the background work ends; callbacks posted to the main looper then run
        // on idle, so results are filled before asserting.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AssetFileDescriptor sound() throws Exception {
        File file = File.createTempFile("sound", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 bytes are zeros; the shadow retriever answers from registered metadata, not
            // from the file's contents.
            out.write(new byte[64]);
        }
        // Offset 0 and length 64 must match the DataSource keys the tests register, or the shadow
        // would find no metadata.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    private final TrackInfoListener trackListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /**
     * Errors are stored as the URL plus the code, so one string comparison checks both and their
     * order.
     */
    private final StreamInfoTask2.DownloadListener streamListener = new StreamInfoTask2.DownloadListener() {
        @Override
        public void onTrackInfo(TrackInfo2 info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int errorCode) {
            errors.add(url + " " + errorCode);
        }
    };

    @Test
    public void readsAnAssetsTitleArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor afd = sound();
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Horn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loud");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        AssetInfoTask task = new AssetInfoTask(trackListener);
        task.execute(afd);
        finish(task);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Horn Band Loud 2016", info.title + " " + info.artist + " " + info.album + " " + info.year);
    }

    @Test
    public void anAssetThatCantBeReadGivesNull() throws Exception {
        AssetFileDescriptor afd = sound();
        // Setting this source on the retriever throws, and the task is expected to turn that into
        // a single null result rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
                new IllegalArgumentException("not a sound"));
        AssetInfoTask task = new AssetInfoTask(trackListener);
        task.execute(afd);
        finish(task);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void readsAStreamsStatusFromItsServer() throws Exception {
        // Fields map in order to current listeners, status, peak, max, unique listeners and
        // bitrate; everything after the sixth comma, here Song, with a comma, is the title.
        String stream = serve(200, "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>");
        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
        task.execute(stream);
        finish(task);
        TrackInfo2 info = (TrackInfo2) results.get(0);
        assertEquals("12 1 40 100 9 128 Song, with a comma", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        assertEquals(0, errors.size());
    }

    @Test
    public void reportsEachStreamFailureWithItsCodeAndEmptyInfo() throws Exception {
        String notStatus = serve(200, "<html><body>no status here</body></html>");
        String missing = serve(404, "<html><body>Not Found</body></html>");
        // Starting then stopping a server yields a port nothing listens on, so connecting fails.
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gone.start(); // an unstarted server never really closes its socket
        String unreachable = streamOf(gone);
        gone.stop(0);
        for (String stream : new String[]{notStatus, unreachable, missing}) {
            StreamInfoTask2 task = new StreamInfoTask2(streamListener);
            task.execute(stream);
            finish(task);
        }
        // Codes follow the loop order: a page without status gives -1, no connection gives -2 and
        // the 404 page gives -3.
        assertEquals("[" + notStatus + " -1, " + unreachable + " -2, " + missing + " -3]", errors.toString());
        // assertSame: every failure hands over the very object TrackInfo2.empty() returns, not
        // just an equal one.
        for (Object info : results) assertSame(TrackInfo2.empty(), info);
        assertEquals(3, results.size());
    }
}
