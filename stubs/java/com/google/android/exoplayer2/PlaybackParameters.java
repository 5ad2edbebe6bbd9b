// Stands in for com.google.android.exoplayer2.PlaybackParameters (ExoPlayer r2.6 API): only a type
// in the listener; the stand-in player never reports it.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    private PlaybackParameters() {
    }
}
