// Stands in for com.google.android.exoplayer2.trackselection.TrackSelectionArray (ExoPlayer r2.6
// API): only a type in the listener; the stand-in player never reports tracks.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    private TrackSelectionArray() {
    }
}
