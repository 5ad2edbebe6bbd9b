package com.zenmedor.arielacore.http_streaming.motiondetector;

/**
 * Helpers for camera preview frames.
 */
public class ImageProcessing {

    /**
     * Luma (0-255) of each pixel of a YUV420SP (NV21) frame: its first width*height bytes.
     */
    public static int[] decodeYUV420SPtoLuma(byte[] yuv420sp, int width, int height) {
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = yuv420sp[i] & 0xff;
        }
        return luma;
    }
}
