/*
 * doInBackground derives the status URL, fetches the page and parses it, and onPostExecute
 * forwards the result on the UI thread. onError is called during the fetch and onTrackInfo
 * afterwards, so a listener can see both for one fetch, the error first.
 */
package com.lorvaza.sfxclashroyale;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status (online, listeners, bitrate, song title) from the status page
 * "/7.html" of the stream's server. Failures are reported to onError, on the task's thread, with
 * the stream URL and a code: -1 the page is not a status page, -2 the server could not be reached,
 * -3 the server answered with an HTTP error. onTrackInfo then gets TrackInfo2.empty(). A cancelled
 * task reports no result.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo2> {
    /** Receives a stream's status, and the errors met while fetching it. */
    public interface DownloadListener {
        void onTrackInfo(TrackInfo2 info);

        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;

    public StreamInfoTask2(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        String url = urls[0];
        String html;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server gives the status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request, and any code other than 200 is reported as
                // -3.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(url, -3);
                    return TrackInfo2.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                // The whole page is buffered before decoding, so a multi-byte character split
                // across two 1024-byte reads still decodes intact.
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(url, -2);
            return TrackInfo2.empty();
        }
        TrackInfo2 info = parse(html);
        if (info == null) {
            listener.onError(url, -1);
            return TrackInfo2.empty();
        }
        return info;
    }

    /**
     * The page's body holds "current,status,peak,max,unique,bitrate,song title"; the song title
     * may itself hold commas. Returns null for any other page.
     */
    private static TrackInfo2 parse(String html) {
        // The tags are searched in a lower-cased copy so that "<BODY>" also matches, while the
        // fields are cut from the original text at the same indices.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) return null;
        // The limit of 7 keeps commas inside the title: "1,1,5,100,3,128,Song, Part 2" gives six
        // numbers and "Song, Part 2".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) return null;
        try {
            // The numbers are trimmed before parsing, but the title is kept exactly as sent,
            // spaces included.
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // An error result also arrives here, as empty(), after its onError call.
        listener.onTrackInfo(info);
    }
}
