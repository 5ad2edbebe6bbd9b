// Stands in for com.google.android.exoplayer2.source.TrackGroupArray (ExoPlayer r2.6 API): only a
// type in the listener; the stand-in player never reports tracks.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    private TrackGroupArray() {
    }
}
