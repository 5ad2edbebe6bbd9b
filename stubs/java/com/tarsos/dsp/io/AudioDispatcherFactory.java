/*
 * Stand-in for com.tarsos.dsp.io.AudioDispatcherFactory (a repackaged TarsosDSP): only what
 * MicrophoneSensor calls. Opens the microphone with Android's AudioRecord (mono, 16-bit PCM);
 * needs RECORD_AUDIO.
 */
package com.tarsos.dsp.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tarsos.dsp.AudioDispatcher;

public class AudioDispatcherFactory {

    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int audioBufferSize, int bufferOverlap) {
        int minBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, audioBufferSize * 2));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("microphone not available");
        }
        return new AudioDispatcher(record, audioBufferSize, bufferOverlap);
    }
}
