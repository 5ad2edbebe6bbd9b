// Stands in for com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection (ExoPlayer
// r2.6 API); the stand-in player renders nothing, so it adapts no tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
