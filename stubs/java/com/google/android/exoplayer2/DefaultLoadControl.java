// Stands in for com.google.android.exoplayer2.DefaultLoadControl (ExoPlayer r2.6 API); the
// stand-in player buffers nothing, so there is nothing to control.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
