package com.zenmedor.arielacore.http_streaming;

import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Minimal HTTP server: accepts on its own thread, reads each GET request on a thread per
 * connection and hands the socket to the streamer registered for the path ("/camera.mjpg" ->
 * "camera.mjpg"); other paths get 404.
 */
public class HTTPServer {
    private static final String TAG = Utils.makeTAG(HTTPServer.class);

    private final ServerSocket mServerSocket;
    private final Map<String, MJPEGHTTPStreamer> mHandlers = new ConcurrentHashMap<>();

    public HTTPServer(int port) throws IOException {
        mServerSocket = new ServerSocket(port);
        new Thread(this::acceptLoop, "HTTPServer").start();
    }

    public void addHandler(String path, MJPEGHTTPStreamer handler) {
        mHandlers.put(path, handler);
    }

    public void removeHandler(String path, MJPEGHTTPStreamer handler) {
        mHandlers.remove(path, handler);
    }

    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "stop: exception = " + e);
        }
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                new Thread(() -> handle(socket), "HTTPServerClient").start();
            } catch (IOException e) {
                if (!mServerSocket.isClosed()) Log.e(TAG, "accept: exception = " + e);
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // skip the headers
            }
            String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
            String path = parts.length > 1 ? parts[1] : "";
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            while (path.startsWith("/")) path = path.substring(1);

            MJPEGHTTPStreamer handler = mHandlers.get(path);
            if (handler != null && "GET".equals(parts[0])) {
                handler.serve(socket);
                return;
            }
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "handle: exception = " + e);
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
