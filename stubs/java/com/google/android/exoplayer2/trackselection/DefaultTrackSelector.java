// Stands in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector (ExoPlayer r2.6
// API); the stand-in player renders nothing, so it selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }
}
