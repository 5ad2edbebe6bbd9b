// Stands in for com.google.android.exoplayer2.trackselection.TrackSelector (ExoPlayer r2.6 API);
// the stand-in player renders nothing, so it selects no tracks.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
