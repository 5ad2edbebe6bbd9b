package com.zenmedor.arielacore.http_streaming.motiondetector;

/**
 * Motion detection on luma frames: each frame is reduced to a GRID x GRID set of cell averages;
 * motion is reported when any cell's average differs from the previous frame's by more than
 * LENIENCY. Safe to call from several threads (one per frame).
 */
public class AggregateLumaMotionDetection {
    private static final int GRID = 10;
    private static final int LENIENCY = 10;

    private int[] mPrevious;

    public synchronized boolean detect(int[] luma, int width, int height) {
        int[] cells = aggregate(luma, width, height);
        int[] previous = mPrevious;
        mPrevious = cells;
        if (previous == null) return false;
        for (int i = 0; i < cells.length; i++) {
            if (Math.abs(cells[i] - previous[i]) > LENIENCY) return true;
        }
        return false;
    }

    private static int[] aggregate(int[] luma, int width, int height) {
        long[] sums = new long[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            int row = (y * GRID / height) * GRID;
            for (int x = 0; x < width; x++) {
                int cell = row + x * GRID / width;
                sums[cell] += luma[y * width + x];
                counts[cell]++;
            }
        }
        int[] cells = new int[GRID * GRID];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = counts[i] > 0 ? (int) (sums[i] / counts[i]) : 0;
        }
        return cells;
    }
}
