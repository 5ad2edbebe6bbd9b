/*
 * Stand-in for com.tarsos.dsp.SilenceDetector (a repackaged TarsosDSP whose detector reports
 * through a callback): only what MicrophoneSensor calls. For every buffer it computes the sound
 * pressure level in dB relative to full scale, 20*log10(RMS), and reports it with a silence flag
 * (level below the threshold).
 */
package com.tarsos.dsp;

public class SilenceDetector implements AudioDispatcher.AudioProcessor {
    public static final double DEFAULT_SILENCE_THRESHOLD = -70.0;

    public interface SilenceHandler {
        void onSoundLevel(double spl, boolean isSilence);
    }

    private final SilenceHandler mHandler;
    private final double mThreshold;

    public SilenceDetector(SilenceHandler handler) {
        mHandler = handler;
        mThreshold = DEFAULT_SILENCE_THRESHOLD;
    }

    @Override
    public void process(float[] buffer) {
        double spl = soundPressureLevel(buffer);
        mHandler.onSoundLevel(spl, spl < mThreshold);
    }

    static double soundPressureLevel(float[] buffer) {
        double sum = 0;
        for (float v : buffer) {
            sum += v * v;
        }
        double rms = Math.sqrt(sum / buffer.length);
        return rms > 0 ? 20.0 * Math.log10(rms) : -200.0;
    }
}
