package com.lorvaza.sfxclashroyale;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a live-stream server, which can't be had here: serves one fixed answer (status
 * line and page) to every request, on 127.0.0.1 at a free port, for StreamInfoTask2 to read as the
 * stream's status page. Point the task at it with the system property
 * StreamInfoTask2.SERVER_PROPERTY set to {@link #address()}.
 */
public class StreamStatusServer {
    private final ServerSocket socket;

    /** Starts serving; status is the HTTP status line, e.g. "200 OK". */
    public StreamStatusServer(final String status, final String page) throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = in.readLine()) != null && line.length() > 0) {
                            // skip the request and its headers
                        }
                        byte[] body = page.getBytes("UTF-8");
                        OutputStream out = client.getOutputStream();
                        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: "
                                + body.length + "\r\n\r\n").getBytes("UTF-8"));
                        out.write(body);
                        out.flush();
                    } catch (IOException e) {
                        // closed by stop(), or the client went away
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** "127.0.0.1:port", the value for StreamInfoTask2.SERVER_PROPERTY. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }
}
