// Stands in for com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (ExoPlayer r2.6 API);
// the stand-in player measures nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
