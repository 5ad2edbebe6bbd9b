package com.zenmedor.arielacore.http_streaming;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves camera frames as MJPEG (multipart/x-mixed-replace). send() only encodes the latest
 * frame; each client's own connection thread writes it, so a slow client never holds up the
 * camera thread and simply skips frames.
 */
public class MJPEGHTTPStreamer {
    private static final String TAG = Utils.makeTAG(MJPEGHTTPStreamer.class);
    private static final String BOUNDARY = "arielaframe";
    private static final int JPEG_QUALITY = 80;

    private final List<Socket> mClients = new ArrayList<>();
    private byte[] mFrame;
    private long mFrameNumber = 0;
    private boolean mClosed = false;

    public MJPEGHTTPStreamer(Context context) {
    }

    public void send(YuvImage image) {
        synchronized (this) {
            if (mClients.isEmpty()) return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), JPEG_QUALITY, jpeg);
        synchronized (this) {
            mFrame = jpeg.toByteArray();
            mFrameNumber++;
            notifyAll();
        }
    }

    public void close() {
        synchronized (this) {
            mClosed = true;
            for (Socket s : mClients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            mClients.clear();
            notifyAll();
        }
    }

    /**
     * Streams to one client until it goes away or the streamer is closed; runs on the
     * connection's thread.
     */
    void serve(Socket socket) throws IOException {
        long sent;
        synchronized (this) {
            if (mClosed) {
                socket.close();
                return;
            }
            mClients.add(socket);
            sent = mFrameNumber;
        }
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nCache-Control: no-cache, no-store\r\nPragma: no-cache\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                byte[] frame;
                synchronized (this) {
                    while (!mClosed && mFrameNumber == sent) wait();
                    if (mClosed) break;
                    frame = mFrame;
                    sent = mFrameNumber;
                }
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            if (Utils.DEBUG) Log.d(TAG, "serve: client gone: " + e);
        } finally {
            synchronized (this) {
                mClients.remove(socket);
            }
            socket.close();
        }
    }
}
