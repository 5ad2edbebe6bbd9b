/*
 * Stand-in for com.tarsos.dsp.onsets.PercussionOnsetDetector (a repackaged TarsosDSP): only what
 * MicrophoneSensor calls. Detects sharp percussive sounds (claps) in the time domain: each buffer
 * is cut into short blocks; an onset is a block whose level rises by at least `threshold` dB over
 * the block before and reaches -2*`sensitivity` dBFS (higher sensitivity: quieter sounds count),
 * at most one per 100 ms. The handler gets the onset time in seconds since the first buffer.
 */
package com.tarsos.dsp.onsets;

import com.tarsos.dsp.AudioDispatcher;

public class PercussionOnsetDetector implements AudioDispatcher.AudioProcessor {
    private static final int BLOCK = 128;
    private static final double MIN_GAP_SECONDS = 0.1;

    public interface OnsetHandler {
        void handleOnset(double time, double salience);
    }

    private final float mSampleRate;
    private final OnsetHandler mHandler;
    private final double mThreshold;
    private final double mFloor;
    private double mPreviousLevel = -200.0;
    private double mLastOnset = -1.0;
    private long mSamples = 0;

    public PercussionOnsetDetector(float sampleRate, int bufferSize, OnsetHandler handler, double sensitivity, double threshold) {
        mSampleRate = sampleRate;
        mHandler = handler;
        mThreshold = threshold;
        mFloor = -2.0 * sensitivity;
    }

    @Override
    public void process(float[] buffer) {
        for (int start = 0; start + BLOCK <= buffer.length; start += BLOCK) {
            double sum = 0;
            for (int i = start; i < start + BLOCK; i++) {
                sum += buffer[i] * buffer[i];
            }
            double level = sum > 0 ? 10.0 * Math.log10(sum / BLOCK) : -200.0;
            double time = (mSamples + start) / (double) mSampleRate;
            double rise = level - mPreviousLevel;
            mPreviousLevel = level;
            if (rise >= mThreshold && level >= mFloor && (mLastOnset < 0 || time - mLastOnset >= MIN_GAP_SECONDS)) {
                mLastOnset = time;
                mHandler.handleOnset(time, rise);
            }
        }
        mSamples += buffer.length;
    }
}
