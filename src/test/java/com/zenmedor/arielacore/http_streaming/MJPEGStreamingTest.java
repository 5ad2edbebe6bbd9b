package com.zenmedor.arielacore.http_streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.zenmedor.arielacore.http_streaming.motiondetector.AggregateLumaMotionDetection;
import com.zenmedor.arielacore.http_streaming.motiondetector.ImageProcessing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** J40: the phone camera's MJPEG server and its motion detection. */
@RunWith(RobolectricTestRunner.class)
public class MJPEGStreamingTest {
    private static final int W = 320, H = 240;

    /** An NV21 preview frame of one grey level, with a bright 40x40 square at the top left if asked. */
    private static byte[] frame(boolean square) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 100);
        for (int y = 0; square && y < 40; y++) Arrays.fill(nv21, y * W, y * W + 40, (byte) 250);
        return nv21;
    }

    @Test
    public void aChangedFrameIsMotionAStillOneIsNot() {
        AggregateLumaMotionDetection detector = new AggregateLumaMotionDetection();
        assertFalse(detector.detect(ImageProcessing.decodeYUV420SPtoLuma(frame(false), W, H), W, H));
        assertFalse(detector.detect(ImageProcessing.decodeYUV420SPtoLuma(frame(false), W, H), W, H));
        assertTrue(detector.detect(ImageProcessing.decodeYUV420SPtoLuma(frame(true), W, H), W, H));
    }

    @Test
    public void serverAnswersCameraMjpgWithMultipartJpegFrames() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // joined as MJPEGStreamer.onWebsocketConnected joins them
        MJPEGHTTPStreamer streamer = new MJPEGHTTPStreamer(RuntimeEnvironment.getApplication());
        HTTPServer server = new HTTPServer(port);
        server.addHandler("camera.mjpg", streamer);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write("GET /camera.mjpg HTTP/1.1\r\nHost: phone\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String head = readHead(in);
            assertTrue(head, head.startsWith("HTTP/1.0 200 OK"));
            assertTrue(head, head.contains("Content-Type: multipart/x-mixed-replace; boundary=arielaframe"));

            for (int i = 0; i < 2; i++) {
                // what JPEGCameraEncoder's preview callback hands on for each camera frame; the platform's
                // JPEG encoder is native, which Robolectric leaves out, so the frame brings its own bytes
                byte[] encoded = {(byte) 0xff, (byte) 0xd8, (byte) i, (byte) 0xff, (byte) 0xd9};
                streamer.send(new YuvImage(frame(false), ImageFormat.NV21, W, H, null) {
                    @Override
                    public boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
                        assertEquals(new Rect(0, 0, W, H), rectangle);
                        try {
                            stream.write(encoded);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        return true;
                    }
                });
                String part = readHead(in);
                assertTrue(part, part.startsWith("--arielaframe\r\nContent-Type: image/jpeg\r\n"));
                byte[] jpeg = new byte[Integer.parseInt(part.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))];
                in.readFully(jpeg);
                assertArrayEquals(encoded, jpeg);
                assertEquals('\r', in.read());
                assertEquals('\n', in.read());
            }
        } finally {
            streamer.close();
            server.stop();
        }
    }

    /** Reads up to and including the blank line that ends a header block. */
    private static String readHead(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) throw new AssertionError("stream ended after: " + sb);
            sb.append((char) c);
        }
        return sb.toString();
    }
}
