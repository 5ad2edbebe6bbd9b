// Stands in for com.google.android.exoplayer2.source.LoopingMediaSource (ExoPlayer r2.6 API): the
// wrapped media, played again and again (the stand-in player opens it once).
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.io.InputStream;

public final class LoopingMediaSource implements MediaSource {
    private final MediaSource mChildSource;

    public LoopingMediaSource(MediaSource childSource) {
        mChildSource = childSource;
    }

    @Override
    public InputStream openStream() throws IOException {
        return mChildSource.openStream();
    }
}
