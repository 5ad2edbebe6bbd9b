// Stands in for com.google.android.exoplayer2.ExoPlaybackException (ExoPlayer r2.6 API): playback
// failed because the source could not be opened.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
