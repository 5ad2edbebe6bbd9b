// Stands in for com.google.android.exoplayer2.trackselection.TrackSelection (ExoPlayer r2.6 API).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
