/*
 * Stand-in for com.tarsos.dsp.AudioDispatcher (a repackaged TarsosDSP): only what MicrophoneSensor
 * calls. Reads 16-bit mono PCM from Android's AudioRecord on the thread that runs it and hands
 * each buffer, as floats in [-1, 1], to the processors in the order they were added.
 */
package com.tarsos.dsp;

import android.media.AudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioDispatcher implements Runnable {

    /** Receives every audio buffer on the dispatcher thread. */
    public interface AudioProcessor {
        void process(float[] buffer);
    }

    private final AudioRecord mRecord;
    private final int mBufferSize;
    private final int mOverlap;
    private final List<AudioProcessor> mProcessors = new CopyOnWriteArrayList<>();
    private volatile boolean mStopped = false;

    public AudioDispatcher(AudioRecord record, int bufferSize, int overlap) {
        mRecord = record;
        mBufferSize = bufferSize;
        mOverlap = overlap;
    }

    public void addAudioProcessor(AudioProcessor processor) {
        mProcessors.add(processor);
    }

    @Override
    public void run() {
        float[] buffer = new float[mBufferSize];
        short[] pcm = new short[mBufferSize - mOverlap];
        try {
            if (!mStopped) mRecord.startRecording();
            while (!mStopped) {
                int read = 0;
                while (read < pcm.length && !mStopped) {
                    int n = mRecord.read(pcm, read, pcm.length - read);
                    if (n <= 0) {
                        mStopped = true;
                        break;
                    }
                    read += n;
                }
                if (mStopped) break;
                System.arraycopy(buffer, pcm.length, buffer, 0, mOverlap);
                for (int i = 0; i < pcm.length; i++) {
                    buffer[mOverlap + i] = pcm[i] / 32768f;
                }
                for (AudioProcessor p : mProcessors) {
                    p.process(buffer);
                }
            }
        } finally {
            mStopped = true;
            mRecord.release();
        }
    }

    public boolean isStopped() {
        return mStopped;
    }

    /** Ends run() soon: stopping the recording also wakes a blocked read. */
    public void stop() {
        mStopped = true;
        try {
            mRecord.stop();
        } catch (IllegalStateException ignored) {
        }
    }
}
